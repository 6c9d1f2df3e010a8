/*
 * Reads and writes pmm_prodmatmapping records, which hold one row per goods. Saving loads the
 * existing rows for the given goods in a single query, sets the new material on them or creates
 * rows for goods that have none, and writes them all in one save call.
 */
package kd.scm.pmm.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;

public class ProdMatMappingServiceImpl implements ProdMatMappingService {
    private static final String ENTITY = "pmm_prodmatmapping";

    @Override
    public Set<ProdMatMapping> queryProdsByMatId(Set<Long> goodsIds) {
        // Filters on the goods field and returns one pair per stored row that matches the given
        // goods ids.
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(goodsIds.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "goods,material",
                new QFilter("goods", "in", goodsIds).toArray())) {
            prodMatMappings.add(new ProdMatMapping(row.getLong("goods"), row.getLong("material")));
        }
        return prodMatMappings;
    }

    @Override
    public void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings) {
        // Same save as below, with the returned map discarded.
        saveProdMatMappingWithRes(prodMatMappings);
    }

    @Override
    public Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings) {
        // Each goods id starts with a null entry, so the key set gives the load filter, and goods
        // that have no stored row stay null until the next loop.
        Map<Long, DynamicObject> goodsIdMappingMap = new HashMap<>(prodMatMappings.size());
        for (ProdMatMapping prodMatMapping : prodMatMappings) {
            goodsIdMappingMap.put(prodMatMapping.getGoodsId(), null);
        }
        // 商品已有映射时更新其物料
        for (DynamicObject mapping : BusinessDataServiceHelper.load(ENTITY, "goods,material",
                new QFilter("goods", "in", goodsIdMappingMap.keySet()).toArray())) {
            // Keyed by goods_id so the next loop can find each goods' existing row.
            goodsIdMappingMap.put(mapping.getLong("goods_id"), mapping);
        }
        Map<Long, Long> goodsIdMaterialIdMap = new HashMap<>(prodMatMappings.size());
        // If the set holds two pairs for the same goods, such as (1,10) and (1,11), both write the
        // same row. Whichever pair HashSet iteration reaches last decides the stored material and
        // the returned value.
        for (ProdMatMapping prodMatMapping : prodMatMappings) {
            DynamicObject mapping = goodsIdMappingMap.get(prodMatMapping.getGoodsId());
            if (mapping == null) {
                mapping = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                mapping.set("goods_id", prodMatMapping.getGoodsId());
                goodsIdMappingMap.put(prodMatMapping.getGoodsId(), mapping);
            }
            mapping.set("material_id", prodMatMapping.getMaterialId());
            goodsIdMaterialIdMap.put(prodMatMapping.getGoodsId(), prodMatMapping.getMaterialId());
        }
        // Every key was filled in the previous loop, so the array holds no nulls; it holds both
        // updated and new rows.
        SaveServiceHelper.save(goodsIdMappingMap.values().toArray(new DynamicObject[0]));
        return goodsIdMaterialIdMap;
    }
}
