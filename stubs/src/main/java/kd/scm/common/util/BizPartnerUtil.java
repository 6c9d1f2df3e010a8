// Small replacement for kd.scm.common: a supplier's business partner.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
	/** The stored supplier's business partner id, or null. */
	public static Long getBizPartnerBySupplier(Object supplierId) {
		DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter("id", "=", supplierId).toArray());
		return row == null ? null : row.getLong("bizpartner");
	}
}
