// Small replacement for kd.scm.common: the parameter that shows a basedata record.
package kd.scm.common.util;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BaseDataViewDetailUtil {
	public static FormShowParameter buildShowParam(Object pkId, String formId, String entity) {
		return BillFormUtil.assembleShowBillFormParam(formId, ShowType.MainNewTabPage, OperationStatus.VIEW, pkId, null, null);
	}
}
