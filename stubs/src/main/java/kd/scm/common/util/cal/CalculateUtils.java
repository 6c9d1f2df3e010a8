// Small replacement for kd.scm.common: the untaxed price from a tax price and a tax rate (%).
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	public static BigDecimal calPriceIsPriceInTax(BigDecimal taxRate, BigDecimal taxPrice, int scale) {
		return calPrice(taxPrice, taxRate, scale);
	}

	public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int scale) {
		return taxPrice.multiply(HUNDRED).divide(HUNDRED.add(taxRate), scale, RoundingMode.HALF_UP);
	}
}
