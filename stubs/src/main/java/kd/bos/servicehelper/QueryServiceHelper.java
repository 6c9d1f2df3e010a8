// Stand-in for the kd.bos platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectProperties, QFilter[] filters) {
		return Query.query(entityName, selectProperties, filters);
	}

	public static DynamicObject queryOne(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectProperties, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
