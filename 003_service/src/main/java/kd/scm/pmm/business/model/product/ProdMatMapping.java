/*
 * Immutable pair of a goods id and a material id. Equality and the hash use both ids, so a Set
 * drops exact duplicates but keeps two pairs for the same goods with different materials.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * 商品和物料映射：一个商品id对应一个物料id
 */
public class ProdMatMapping {
    private final Long goodsId;
    private final Long materialId;

    public ProdMatMapping(Long goodsId, Long materialId) {
        this.goodsId = goodsId;
        this.materialId = materialId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        // Objects.equals lets either id be null without throwing.
        return Objects.equals(goodsId, other.goodsId) && Objects.equals(materialId, other.materialId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(goodsId, materialId);
    }
}
