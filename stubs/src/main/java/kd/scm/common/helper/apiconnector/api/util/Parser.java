// Small replacement for kd.scm.common: value parsing.
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Parser {
	public static Long toLong(Object value) {
		return value == null ? null : DynamicObjectType.toLong(value);
	}
}
