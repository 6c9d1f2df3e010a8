// Stand-in for the kd.bos platform: a company's accounting info, from stored bd_accountinginfo records.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
	/** The company's base currency and exchange-rate table ids; empty when none is stored. */
	public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
		Map<String, Long> info = new HashMap<>();
		DynamicObject row = QueryServiceHelper.queryOne("bd_accountinginfo", "basecurrency,exratetable", new QFilter("org", "=", companyId).toArray());
		if (row != null) {
			info.put("baseCurrencyID", row.getLong("basecurrency"));
			info.put("exchangeRateTableID", row.getLong("exratetable"));
		}
		return info;
	}
}
