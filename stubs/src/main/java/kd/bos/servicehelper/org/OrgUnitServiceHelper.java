// Stand-in for the kd.bos platform: org structure, from the stored orgs' parent and company.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** Every org under the given ones, at any depth; the given ones too when includeSelf. */
	public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
		List<Long> result = new ArrayList<>(includeSelf ? orgIds : Collections.<Long>emptyList());
		List<Long> level = orgIds;
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
				next.add(row.getLong("id"));
			}
			result.addAll(next);
			level = next;
		}
		return result;
	}

	/** The org's company as {"id": companyId}, or null when it has none. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyCompany, boolean includeSelf) {
		DynamicObject row = QueryServiceHelper.queryOne("bos_org", "company", new QFilter("id", "=", orgId).toArray());
		return row == null || row.getLong("company") == 0L ? null : Collections.<String, Object>singletonMap("id", row.getLong("company"));
	}
}
