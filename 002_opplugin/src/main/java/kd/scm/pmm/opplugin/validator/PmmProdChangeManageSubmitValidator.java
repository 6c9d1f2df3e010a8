/*
 * Refuses a submitted product change in five cases: the product appears twice in the batch, has an
 * unfinished change request, has mall orders when the change affects orders, has an unfinished
 * listing request, or has no protocol and an unlisted mall status. Entities with a non-blank
 * cfmstatus are left out entirely. Products are tracked in prodIdAndDyns keyed by product id. Each
 * query check removes the products it refuses, so the checks take priority in this order and each
 * product gets at most one error from them.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 提交校验器
 * 商品变更申请的提交操作插件，进行部分信息变更和关联部分信息变更类型的校验
 */
public class PmmProdChangeManageSubmitValidator extends AbstractValidator {

    /**
     * For duplicates, only the first entity of a product is kept in prodIdAndDyns. Later ones are
     * refused in the loop and never reach the queries.
     */
    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> checkMalOrderDyns = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> prodIdAndDyns = new HashMap<>(dataEntities.length);
        Set<Long> hasMessageProdIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if (StringUtils.isNotBlank(dynamicObject.getString("cfmstatus"))) {
                continue;
            }
            long prod_id = dynamicObject.getLong("prod_id");
            String prodNumber = dynamicObject.getDynamicObject("prod").getString("number");
            //若待提交列表中存在重复商品，则给出提示
            if (prodIdAndDyns.containsKey(prod_id)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "不允许对商品%s的多个变更单同时进行提交操作。", "EntProdChangeManageSubmitValidator_1", "scm-ent-opplugin"), prodNumber));
                // hasMessageProdIds.add is true only on the first duplicate, so the first entity
                // gets one error however many duplicates follow, and its order check is dropped.
                // It still stays in prodIdAndDyns for the queries below.
                if (hasMessageProdIds.add(prod_id)) {
                    checkMalOrderDyns.remove(prod_id);
                    addErrorMessage(prodIdAndDyns.get(prod_id), String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。",
                            "EntProdChangeManageSubmitValidator_1", "scm-ent-opplugin"), prodNumber));
                }
            } else {
                prodIdAndDyns.put(prod_id, extendedDataEntity);
                //判断单据变更的内容是否影响订单，若有，则后续需要校验是否有关联的订单
                if (MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(extendedDataEntity.getDataEntity())) {
                    // Only changes that touch order-relevant fields are queued for the mall order
                    // check.
                    checkMalOrderDyns.put(prod_id, extendedDataEntity);
                }
            }
        }
        //变更单验证
        QFilter qFilterChangeOrder = new QFilter("prod", "in", prodIdAndDyns.keySet());
        // Existing change requests for the batch products with status A or E count as unfinished.
        qFilterChangeOrder.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        final DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage",
                "prod.id prod,prod.number prodnumber", qFilterChangeOrder.toArray());
        for (DynamicObject prodChangeManage : prodChangeManages) {
            // A product met on an earlier row has already been refused and removed.
            if (!prodIdAndDyns.containsKey(prodChangeManage.getLong("prod"))) {
                continue;
            }
            final String msg = ResManager.loadKDString("该商品%s存在未完结的变更单，无法发起新的信息变更。", "EntProdChangeManageSubmitValidator_4", "scm-ent-opplugin");
            addErrorMessage(prodIdAndDyns.get(prodChangeManage.getLong("prod")), String.format(msg, prodChangeManage.getString("prodnumber")));
            // Removing the product stops the later checks from adding a second error to the same
            // entity.
            prodIdAndDyns.remove(prodChangeManage.getLong("prod"));
        }

        //订单判重
        QFilter qFilter = new QFilter("entryentity.goods", "in", checkMalOrderDyns.keySet());
        // The order query covers only the products queued in the loop, and it raises an error only
        // while the product is still in prodIdAndDyns.
        final DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            if (!prodIdAndDyns.containsKey(malOrder.getLong("goods"))) {
                continue;
            }
            addErrorMessage(prodIdAndDyns.get(malOrder.getLong("goods")), ResManager.loadKDString("商品已关联订单，部分信息不能修改，无法提交。", "EntProdChangeManageSubmitValidator_0", "scm-ent-opplugin"));
            prodIdAndDyns.remove(malOrder.getLong("goods"));
        }
        QFilter qFilterProdRequest = new QFilter("entryentity.goods", "in", prodIdAndDyns.keySet());
        // Listing requests that contain the product with cfmstatus A or E count as unfinished.
        qFilterProdRequest.and("cfmstatus", "in", Arrays.asList("A", "E"));
        final DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest",
                "entryentity.goods goods", qFilterProdRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            if (!prodIdAndDyns.containsKey(prodRequest.getLong("goods"))) {
                continue;
            }
            addErrorMessage(prodIdAndDyns.get(prodRequest.getLong("goods")), ResManager.loadKDString("存在未完结的上架申请，不允许提交。", "EntProdChangeManageSubmitValidator_2", "scm-ent-opplugin"));
            prodIdAndDyns.remove(prodRequest.getLong("goods"));
        }
        QFilter qFilterProd = new QFilter("id", "in", prodIdAndDyns.keySet());
        // Refuses products with no protocol entry whose mall status is neither the SOLD nor the
        // UNSOLD value.
        qFilterProd.and("protocolentry.protocol", "is null", 0L);
        qFilterProd.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        final DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id", qFilterProd.toArray());
        for (DynamicObject prod : prods) {
            if (!prodIdAndDyns.containsKey(prod.getLong("id"))) {
                continue;
            }
            addErrorMessage(prodIdAndDyns.get(prod.getLong("id")), ResManager.loadKDString("商品上架状态不是已上架/待上架，不允许提交。", "EntProdChangeManageSubmitValidator_3", "scm-ent-opplugin"));
            prodIdAndDyns.remove(prod.getLong("id"));
        }


    }
}
