/*
 * Turns a map of goods ids to material ids into mapping objects and saves them through the
 * product-material mapping service, returning the map that the save call gives back.
 */
package kd.scm.pmm.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.ProdMatMappingService;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * 商品和物料映射同步
 */
public class PmmMatMappingServiceImpl implements IPmmMatMappingService {


    @Override
    public Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> goodsIdMaterialIdMap) {
         // Null or empty input returns a new empty map, and no service is created.
         if(goodsIdMaterialIdMap==null||goodsIdMaterialIdMap.isEmpty()){
             return new HashMap<>();
         }
        Set<ProdMatMapping> prodMatMappings = new HashSet<>(goodsIdMaterialIdMap.size());
        for(Map.Entry<Long,Long> entry : goodsIdMaterialIdMap.entrySet()){
            // Each key becomes the goods id and each value becomes the material id of one mapping.
            prodMatMappings.add(new ProdMatMapping(entry.getKey(),entry.getValue()));
        }
        // A new service is built on each call, so this class holds no state.
        ProdMatMappingService prodMatMappingService = new ProdMatMappingServiceImpl();
        return prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
    }
}
