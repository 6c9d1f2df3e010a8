// Stand-in for the kd.bos platform: the attachment panel's files of bills, from stored bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
	/** Bill id (as text) to the files (uid, name) attached under the panel key. */
	public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean includeTemp) {
		QFilter filter = new QFilter("entity", "=", formId).and("billid", "in", Arrays.asList(pkIds)).and("attachkey", "=", attachKey);
		Map<String, List<Map<String, Object>>> attachments = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "billid,uid,name", filter.toArray())) {
			Map<String, Object> file = new HashMap<>();
			file.put("uid", row.getString("uid"));
			file.put("name", row.getString("name"));
			attachments.computeIfAbsent(row.getString("billid"), k -> new ArrayList<>()).add(file);
		}
		return attachments;
	}
}
