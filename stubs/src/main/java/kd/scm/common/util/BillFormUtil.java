// Small replacement for kd.scm.common: builds the parameters that open forms and lists.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class BillFormUtil {
	public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		return fill(new FormShowParameter(), formId, params, closeCallBack, showType);
	}

	public static ListShowParameter assembleShowListFormParam(String entity, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		ListShowParameter list = fill(new ListShowParameter(), "bos_list", params, closeCallBack, showType);
		list.setBillFormId(entity);
		return list;
	}

	public static FormShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status, Object pkId, Map<String, Object> params, CloseCallBack closeCallBack) {
		FormShowParameter parameter = fill(new FormShowParameter(), formId, params, closeCallBack, showType);
		parameter.setStatus(status);
		parameter.setPkId(pkId);
		return parameter;
	}

	private static <T extends FormShowParameter> T fill(T parameter, String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		parameter.setFormId(formId);
		if (params != null) {
			parameter.getCustomParams().putAll(params);
		}
		parameter.setCloseCallBack(closeCallBack);
		parameter.getOpenStyle().setShowType(showType);
		return parameter;
	}
}
