/*
 * Implements the ICal row calculations for an entry of the protocol material details. Each public
 * method walks every row of the named entry and writes one field from values already in the model,
 * so the order of calls matters: tax reads the stored tax amount, and amount reads both the stored
 * tax amount and the tax. Discounts and amounts are rounded to the head currency's amount
 * precision.
 */
package kd.scm.pmm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.ICal;

/**
 * 协议物料明细计算：每个方法计算该分录的所有行
 */
public class PmmProtocolCalImpl implements ICal {
	private static final BigDecimal HUNDRED = new BigDecimal("100");

	/**
	 * 不含税单价 = 含税单价 / (1 + 税率%)
	 */
	@Override
	public void calEntryPriceByTaxPrice(IDataModel model, String entryKey) {
		for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
			model.setValue("price", CalculateUtils.calPrice(getDecimal(model, "taxprice", row), getDecimal(model, "taxrate", row), 6), row);
		}
	}

	/**
	 * 折扣额 = 单位折扣 * 数量
	 */
	@Override
	public void calEntryDiscountAmount(IDataModel model, String entryKey) {
		for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
			model.setValue("dctamount", discountAmount(model, row), row);
		}
	}

	/**
	 * 价税合计 = 数量 * 含税单价 - 折扣额（按当前含税单价、折扣方式和折扣率计算）
	 */
	@Override
	public void calEntryTaxAmount(IDataModel model, String entryKey) {
		for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
			// Example: quantity 3, tax price 200 and discount type A at rate 5 give 600 - 30 =
			// 570.
			BigDecimal taxamount = getDecimal(model, "qty", row).multiply(getDecimal(model, "taxprice", row)).subtract(discountAmount(model, row));
			model.setValue("taxamount", round(model, taxamount), row);
		}
	}

	/**
	 * 税额 = 价税合计 * 税率 / (100 + 税率)
	 */
	@Override
	public void calEntryTax(IDataModel model, String entryKey) {
		for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
			BigDecimal taxrate = getDecimal(model, "taxrate", row);
			// Kept at 10 decimals before rounding; for example, a tax amount of 113 at rate 13
			// gives 113 * 13 / 113 = 13, so amount becomes 100.
			BigDecimal tax = getDecimal(model, "taxamount", row).multiply(taxrate).divide(HUNDRED.add(taxrate), 10, RoundingMode.HALF_UP);
			model.setValue("tax", round(model, tax), row);
		}
	}

	/**
	 * 金额 = 价税合计 - 税额
	 */
	@Override
	public void calEntryAmount(IDataModel model, String entryKey) {
		for (int row = 0; row < model.getEntryEntity(entryKey).size(); row++) {
			model.setValue("amount", round(model, getDecimal(model, "taxamount", row).subtract(getDecimal(model, "tax", row))), row);
		}
	}

	/**
	 * 单位折扣 * 数量；折扣方式A为含税单价的折扣率(%)，B为单位折扣额
	 */
	private static BigDecimal discountAmount(IDataModel model, int row) {
		Object discounttype = model.getValue("discounttype", row);
		BigDecimal dctrate = getDecimal(model, "dctrate", row);
		BigDecimal unitDiscount = BigDecimal.ZERO;
		if ("A".equals(discounttype)) {
			// Dividing by 100 always terminates, so this exact division cannot throw; a tax price
			// of 200 at rate 5 gives a unit discount of 10.
			unitDiscount = getDecimal(model, "taxprice", row).multiply(dctrate).divide(HUNDRED);
		} else if ("B".equals(discounttype)) {
			unitDiscount = dctrate;
		}
		return round(model, unitDiscount.multiply(getDecimal(model, "qty", row)));
	}

	private static BigDecimal getDecimal(IDataModel model, String field, int row) {
		Object value = model.getValue(field, row);
		// Empty fields count as zero; any value that is not a BigDecimal fails the cast.
		return null == value ? BigDecimal.ZERO : (BigDecimal) value;
	}

	/**
	 * 按币种金额精度舍入，无币种时6位
	 */
	private static BigDecimal round(IDataModel model, BigDecimal value) {
		Object currency = model.getValue("curr");
		// With an amount precision of 2, 12.345 becomes 12.35 under HALF_UP.
		int amtPrecision = currency instanceof DynamicObject ? ((DynamicObject) currency).getInt("amtprecision") : 6;
		return value.setScale(amtPrecision, RoundingMode.HALF_UP);
	}
}
