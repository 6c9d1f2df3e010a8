// Stand-in for the kd.bos platform: stores copies of objects, giving ids where missing.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			Store.save(obj);
		}
		return dataEntities;
	}
}
