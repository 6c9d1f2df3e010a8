// Small replacement for kd.scm.common: the mall's default currency, from the stored mall parameter (mal_param).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalOrderUtil {
	/** The default currency's id as text, blank when none is configured. */
	public static String getDefaultCurrency() {
		DynamicObject param = QueryServiceHelper.queryOne("mal_param", "currency", null);
		return param == null || param.getLong("currency") == 0L ? "" : param.getString("currency");
	}
}
