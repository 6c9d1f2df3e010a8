// Stand-in for the kd.bos platform: attachment field records (bd_attachment), stored and found by uid.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentFieldServiceHelper {
	public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
		List<DynamicObject> saved = new ArrayList<>();
		for (Map<String, Object> attachment : attachments) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
			record.set("uid", attachment.get("uid"));
			record.set("name", attachment.get("name"));
			SaveServiceHelper.save(new DynamicObject[] { record });
			saved.add(record);
		}
		return saved;
	}

	public static DynamicObject getAttCreatorByUID(String uid) {
		DynamicObject[] found = BusinessDataServiceHelper.load("bd_attachment", "uid", new QFilter("uid", "=", uid).toArray());
		return found.length == 0 ? null : found[0];
	}
}
