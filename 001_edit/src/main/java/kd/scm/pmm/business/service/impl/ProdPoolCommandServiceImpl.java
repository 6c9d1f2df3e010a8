/*
 * Applies confirmed goods-audit results to the goods pool. Each audit bill is loaded by id. For
 * every passing row that has goods, the pool records keyed by that goods and the bill's protocol
 * are loaded. Business type 1 then writes the row into one record as unsold through upload, while
 * type 2 marks every match sold out. upload also links the pool record to the goods record with a
 * protocol entry row, adding it only when it is missing.
 */
package kd.scm.pmm.business.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.pmm.business.service.ProdPoolCommandService;

public class ProdPoolCommandServiceImpl implements ProdPoolCommandService {
	/**
	 * Copied one-for-one from the audit row to the pool record, and also added to the load field
	 * list so that loaded pools carry them.
	 */
	private static final String[] POOL_FIELDS = { "protocolentry", "material", "auxpty", "unit", "price", "taxprice",
			"priceeffectdate", "priceinvaliddate", "minorderqty", "leadtime" };

	@Override
	public void prodAuditCfm(List<Long> auditIds) {
		for (Long auditId : auditIds) {
			DynamicObject audit = BusinessDataServiceHelper.loadSingle(auditId, "pmm_prodaudit");
			// Any business type other than "1" or "2" leaves the rows untouched.
			String biztype = audit.getString("biztype");
			long protocolId = audit.getLong("protocolid_id");
			for (DynamicObject row : audit.getDynamicObjectCollection("entryentity")) {
				// 仅处理审核通过且有商品的行
				DynamicObject goods = row.getDynamicObject("goods");
				if (!"1".equals(row.getString("entryresult")) || goods == null) {
					continue;
				}
				QFilter filter = new QFilter("goods", "=", goods.getPkValue()).and("protocol", "=", protocolId);
				DynamicObject[] pools = BusinessDataServiceHelper.load("pmm_prodpool",
						"id,goods,protocol,mallstatus," + String.join(",", POOL_FIELDS), filter.toArray());
				if ("1".equals(biztype)) {
					// Only the first matching pool is rewritten; when there is none, a new record
					// is created.
					upload(pools.length > 0 ? pools[0] : BusinessDataServiceHelper.newDynamicObject("pmm_prodpool"), goods, protocolId, row);
				} else if ("2".equals(biztype)) {
					for (DynamicObject pool : pools) {
						pool.set("mallstatus", MallStatusEnum.SOLDOUT.getVal());
					}
					SaveServiceHelper.save(pools);
				}
			}
		}
	}

	/**
	 * 上架：按审核行写入商品池(未上架)，商品缺少该商品池的协议行时补上
	 */
	private void upload(DynamicObject pool, DynamicObject goods, long protocolId, DynamicObject row) {
		pool.set("goods", goods.getPkValue());
		pool.set("protocol_id", protocolId);
		for (String field : POOL_FIELDS) {
			pool.set(field, row.get(field));
		}
		pool.set("mallstatus", MallStatusEnum.UNSOLD.getVal());
		SaveServiceHelper.save(new DynamicObject[] { pool });
		DynamicObject prod = BusinessDataServiceHelper.loadSingle(goods.getPkValue(), "pmm_prodmanage");
		DynamicObjectCollection protocolEntry = prod.getDynamicObjectCollection("protocolentry");
		// Listing the same pool again finds its row here, so the goods keeps one protocol row per
		// pool.
		for (DynamicObject entry : protocolEntry) {
			if (entry.getLong("prodpool_id") == pool.getLong("id")) {
				return;
			}
		}
		DynamicObject entry = protocolEntry.addNew();
		entry.set("prodpool", pool.getPkValue());
		entry.set("protocol_id", protocolId);
		SaveServiceHelper.save(new DynamicObject[] { prod });
	}
}
