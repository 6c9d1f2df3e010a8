// Stand-in for the kd.bos platform: a bill form's data: new, loaded by id, or copied.
package kd.bos.mvc.bill;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {
	public BillModel(String entityName) {
		super(entityName);
	}

	/** New data with the metadata's defaults (see newDynamicObject); a main org field starts as the current org, as the platform gives it. */
	public void createNewData() {
		data = BusinessDataServiceHelper.newDynamicObject(entityName);
		if ("bos_org".equals(data.getDynamicObjectType().getFieldType("org"))) {
			data.set("org", RequestContext.get().getOrgId());
		}
		currentRows.clear();
	}

	public void load(Object pk) {
		DynamicObject stored = Store.find(entityName, pk);
		if (stored == null) {
			throw new IllegalArgumentException("No " + entityName + " " + pk);
		}
		data = stored;
		currentRows.clear();
	}

	public Object getPKValue() {
		return data.getPkValue();
	}

	/** Replaces the data with a copy of it that has no ids yet, as a new bill. */
	public void copyData() {
		data = data.copy(data.getDynamicObjectType());
		clearIds(data);
		currentRows.clear();
	}

	private static void clearIds(DynamicObject obj) {
		obj.set("id", 0L);
		for (String entry : obj.getDynamicObjectType().getEntries().keySet()) {
			for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
				clearIds(row);
			}
		}
	}
}
