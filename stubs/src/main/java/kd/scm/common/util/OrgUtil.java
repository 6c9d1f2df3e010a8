// Small replacement for kd.scm.common: the current user's purchase orgs, from stored perm_userpurorg records.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {
	public static List<Long> getUserHasAllPurPermissionOrgs() {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_userpurorg", "org", new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())) {
			orgIds.add(row.getLong("org"));
		}
		return orgIds;
	}
}
