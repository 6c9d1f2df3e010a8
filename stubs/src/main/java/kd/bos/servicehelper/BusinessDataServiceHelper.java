// Stand-in for the kd.bos platform: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return Query.load(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.find(entityName, pk);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Metadata.type(entityName));
	}

	/** The stand-in keeps no cache, so there is nothing to drop. */
	public static void removeCache(DynamicObjectType type) {
	}
}
