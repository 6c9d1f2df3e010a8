// Small replacement for kd.scm.common: checks an operation's result; converts quantities between units.
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtil {
	/** Throws with the result's messages when the operation failed. */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
		}
	}

	/** The quantity in the destination unit, by the material's stored unit conversion; the same unit, or none stored, keeps it. */
	public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject unit, BigDecimal qty, DynamicObject desUnit) {
		if (unit.getLong("id") == desUnit.getLong("id")) {
			return qty;
		}
		QFilter filter = new QFilter("material", "=", material.getPkValue()).and("unit", "=", unit.getPkValue()).and("desunit", "=", desUnit.getPkValue());
		DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "convrate", filter.toArray());
		return conv == null ? qty : qty.multiply(conv.getBigDecimal("convrate"));
	}
}
