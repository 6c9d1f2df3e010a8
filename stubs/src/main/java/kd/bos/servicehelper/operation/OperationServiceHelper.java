// Stand-in for the kd.bos platform: runs an operation the metadata names, with its plugins and validators, on bills.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class OperationServiceHelper {
	private static final Map<String, String> BILL_STATUS = new HashMap<>();
	static {
		BILL_STATUS.put("submit", "B");
		BILL_STATUS.put("audit", "C");
		BILL_STATUS.put("unaudit", "A");
	}

	/** Runs the operation on the given bills, or on the stored bills of the given ids. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		JSONObject operation = Metadata.operation(entityNumber, operationKey);
		if (operation == null) {
			result.addError("No operation " + operationKey + " on " + entityNumber);
			return result;
		}
		List<ExtendedDataEntity> bills = new ArrayList<>();
		for (Object obj : dataEntities) {
			DynamicObject bill = obj instanceof DynamicObject ? (DynamicObject) obj : Store.find(entityNumber, obj);
			if (bill != null) {
				bills.add(new ExtendedDataEntity(bill));
			}
		}
		try {
			List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
			for (Object name : operation.getJSONArray("plugins") == null ? new ArrayList<>() : operation.getJSONArray("plugins")) {
				plugins.add((AbstractOperationServicePlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance());
			}
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onPreparePropertys(prepare);
				plugin.onAddValidators(validators);
			}
			List<ExtendedDataEntity> valid = new ArrayList<>(bills);
			for (AbstractValidator validator : validators.getValidators()) {
				validator.setDataEntities(bills.toArray(new ExtendedDataEntity[0]));
				validator.validate();
				for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
					valid.remove(error.getKey());
					for (String message : error.getValue()) {
						result.addError(message);
					}
				}
			}
			if (valid.isEmpty() && !bills.isEmpty()) {
				return result;
			}
			DynamicObject[] objs = new DynamicObject[valid.size()];
			for (int i = 0; i < objs.length; i++) {
				objs[i] = valid.get(i).getDataEntity();
			}
			BeforeOperationArgs before = new BeforeOperationArgs(objs, valid);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
			}
			if (before.isCancel()) {
				result.addError(before.getCancelMessage());
				return result;
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objs));
			}
			String type = operation.getString("type");
			// Bills are written one at a time with no transaction around them. An exception part
			// way through leaves the earlier bills saved or deleted, and it is only recorded as an
			// error. The platform runs this step inside a database transaction that rolls back on
			// failure.
			for (DynamicObject bill : objs) {
				if ("delete".equals(type)) {
					Store.delete(entityNumber, bill.getPkValue());
				}
				if (BILL_STATUS.containsKey(type) && bill.getDynamicObjectType().getFieldType("billstatus") != null) {
					bill.set("billstatus", BILL_STATUS.get(type));
				}
				if ("save".equals(type) || BILL_STATUS.containsKey(type)) {
					Store.save(bill);
				}
				result.getSuccessPkIds().add(bill.getPkValue());
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(new AfterOperationArgs(objs));
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			result.addError(String.valueOf(e.getMessage()));
		}
		return result;
	}
}
