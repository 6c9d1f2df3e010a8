// Stand-in for the kd.bos platform: creates objects of an entity and gives them ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return BusinessDataServiceHelper.newDynamicObject(entityName);
	}

	public void setPrimaryKey(DynamicObject obj) {
		Store.assignIds(obj);
	}
}
