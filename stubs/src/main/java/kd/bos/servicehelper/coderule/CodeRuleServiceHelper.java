// Stand-in for the kd.bos platform: the numbering rule stored for an entity (bos_coderule), else null.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
		DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "id", new QFilter("bizobject", "=", entityNumber).toArray());
		return rule == null ? null : new CodeRuleInfo();
	}
}
