// Small replacement for kd.scm.common: an entity's field names, from the metadata.
package kd.scm.common.util;

import kd.bos.host.Metadata;

public class DynamicObjectUtil {
	public static String getSelectfields(String entity, boolean includeEntry) {
		return "id," + String.join(",", Metadata.type(entity).getFields().keySet());
	}
}
