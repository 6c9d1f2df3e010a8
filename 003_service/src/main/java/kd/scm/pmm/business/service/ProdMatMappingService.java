package kd.scm.pmm.business.service;

import java.util.Map;
import java.util.Set;

import kd.scm.pmm.business.model.product.ProdMatMapping;

/**
 * 商品和物料映射服务
 */
public interface ProdMatMappingService {
    /**
     * 查询给定商品id的已存映射
     */
    Set<ProdMatMapping> queryProdsByMatId(Set<Long> goodsIds);

    /**
     * 保存映射，每个商品一条，新物料替换商品原有物料
     */
    void saveProdMatMapping(Set<ProdMatMapping> prodMatMappings);

    /**
     * 保存映射，返回已保存的商品id到物料id
     */
    Map<Long, Long> saveProdMatMappingWithRes(Set<ProdMatMapping> prodMatMappings);
}
