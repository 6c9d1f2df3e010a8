// Small replacement for kd.scm.malcore: goods info-change bills.
package kd.scm.malcore.util.prodinfochange;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

public class MalProdInfoChangeUtil {
	/**
	 * Creates and saves one change bill of the entity for the goods, starting from the goods' values of the
	 * fields the bill holds; "succed" false with the reason when the save fails.
	 */
	public static Map<String, Object> pushProdChgBill(DynamicObject goods, String entity, String changeType) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		for (String field : bill.getDynamicObjectType().getFields().keySet()) {
			if (goods.getDynamicObjectType().getFields().containsKey(field)) {
				bill.set(field, goods.get(field));
			}
		}
		bill.set("prod", goods);
		bill.set("changetype", changeType);
		OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { bill }, OperateOption.create());
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("succed", result.isSuccess());
		resultMap.put("message", ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
		return resultMap;
	}

	/** Whether the change bill changes a value of its goods that a mall order holds: its prices or unit. */
	public static boolean checkChangeFieldInfluenceMalOrder(DynamicObject changeBill) {
		DynamicObject prod = changeBill.getDynamicObject("prod");
		return prod != null && (differs(changeBill.getBigDecimal("price"), prod.getBigDecimal("price"))
				|| differs(changeBill.getBigDecimal("taxprice"), prod.getBigDecimal("taxprice"))
				|| changeBill.getLong("unit_id") != prod.getLong("unit_id"));
	}

	private static boolean differs(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) != 0;
	}
}
