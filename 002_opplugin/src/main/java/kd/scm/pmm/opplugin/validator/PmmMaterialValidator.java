/*
 * Reports, once per bill, every goods item entered on more than one of its rows. Rows are counted
 * by goods id and names kept in the order each id first appears. Names of ids counted more than
 * once are joined with commas into one error on that bill; rows without goods are ignored.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品信息提报-物料校验：同一单据中重复录入的商品
 */
public class PmmMaterialValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Counted per bill, so the same goods on two bills is not reported here.
            Map<Long, Integer> goodsCountMap = new HashMap<>(1024);
            // LinkedHashMap keeps first-appearance order, and putting an id again keeps its place,
            // so duplicates are listed in row order.
            Map<Long, String> goodsNameMap = new LinkedHashMap<>(1024);
            for (DynamicObject row : dynamicObject.getDynamicObjectCollection("entryentity")) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (null == goods) {
                    continue;
                }
                // merge starts a new id at 1 and adds 1 per further row: G2 on two rows counts 2
                // and is reported.
                goodsCountMap.merge(goods.getLong("id"), 1, Integer::sum);
                goodsNameMap.put(goods.getLong("id"), goods.getString("name"));
            }
            StringBuilder strBuilder = new StringBuilder();
            for (Map.Entry<Long, String> entry : goodsNameMap.entrySet()) {
                if (goodsCountMap.get(entry.getKey()) > 1) {
                    strBuilder.append(entry.getValue()).append(',');
                }
            }
            if (strBuilder.length() > 0) {
                // Drops the trailing comma: "G2,G3," becomes "G2,G3".
                String msg = strBuilder.substring(0, strBuilder.length() - 1);
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("这些商品重复录入，请修改：{0}", "PmmMaterialValidator_0", "scm-pmm-opplugin", new Object[]{msg}));
            }
        }
    }
}
