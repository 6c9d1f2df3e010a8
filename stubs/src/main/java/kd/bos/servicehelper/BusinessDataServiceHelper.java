// Stand-in for the kd.bos platform: loads whole records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Map;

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

	/** A new object with the metadata's defaults. */
	public static DynamicObject newDynamicObject(String entityName) {
		DynamicObject obj = new DynamicObject(Metadata.type(entityName));
		for (Map.Entry<String, Object> value : Metadata.defaults(entityName).entrySet()) {
			obj.set(value.getKey(), value.getValue());
		}
		return obj;
	}

	/** The stand-in keeps no cache, so there is nothing to drop. */
	public static void removeCache(DynamicObjectType type) {
	}
}
