// Stand-in for the kd.bos platform: workflow, from stored process definitions (wf_procdef) and instances (wf_procinst); none by default.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkflowServiceHelper {
	public static List<DynamicObject> getEnabledProcDefByEntityNumber(String entityNumber) {
		return QueryServiceHelper.query("wf_procdef", "id", new QFilter("entitynumber", "=", entityNumber).and("enable", "=", true).toArray());
	}

	public static boolean inProcess(String businessKey) {
		return QueryServiceHelper.queryOne("wf_procinst", "id", new QFilter("businesskey", "=", businessKey).toArray()) != null;
	}
}
