/*
 * Validates a change request on product management records in three passes over the batch. Records
 * not in AUDIT status are rejected at once, and the ids of the rest are mapped to their entities.
 * One query then finds ent_prodrequest bills with cfmstatus A or E whose entries reference those
 * ids. Each such bill adds a message naming its billno to the matching record, and those records
 * skip the last pass. In the last pass, a record with no protocol on any protocolentry row is
 * rejected when any row's product pool mallstatus is neither UNSOLD nor SOLD.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 产品管理信息变更-校验
 */
public class PmmProdManageInfoChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Holds only audited records, keyed by id, so rows found by the query below can be traced
        // back to the entity that gets the message.
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String status = dynamicObject.getString("status");
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未审核的数据无需走变更，请直接修改。", "EntProdManageInfoChangeValidator_0", "scm-ent-opplugin", new Object[0]));
            } else {
                idAndDynMap.put(dynamicObject.getLong("id"), dataEntity);
            }
        }
        QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
        // Only request bills whose cfmstatus is A or E block a change; bills in other states are
        // ignored.
        qFilter.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest",
                "billno,entryentity.goods goods", qFilter.toArray());
        Set<Long> hasCheckedProdIds = new HashSet<>(prodRequests.size());
        for (DynamicObject prodRequest : prodRequests) {
            String billno = prodRequest.getString("billno");
            // The lookup finds an entity because the filter limited entryentity.goods to this
            // map's keys; each returned row adds one message.
            ExtendedDataEntity extendedDataEntity = idAndDynMap.get(prodRequest.getLong("goods"));
            String msg = ResManager.loadKDString("存在未完结的上架申请单:%s，不允许发起变更。", "EntProdManageInfoChangeValidator_2", "scm-ent-opplugin", new Object[0]);
            addErrorMessage(extendedDataEntity, String.format(msg, billno));
            // Ids collected here skip the protocol and mall-status checks in the last loop, so
            // such a record gets only the pending-bill message.
            hasCheckedProdIds.add(prodRequest.getLong("goods"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 如果当前数据不存在正在上架的申请单，则进行如下检验
            if (!hasCheckedProdIds.contains(dynamicObject.getLong("id"))) {
                // 未关联协议时，商品池状态既非未上架也非已上架的条目不允许发起变更
                DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
                // A single protocolentry row with a protocol set exempts the whole record from the
                // mall-status check.
                boolean relateProtocol = false;
                for (DynamicObject entry : protocolEntry) {
                    if (entry.getDynamicObject("protocol") != null) {
                        relateProtocol = true;
                        break;
                    }
                }
                if (relateProtocol) {
                    continue;
                }
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("protocolentry");
                for (DynamicObject entry : entrys) {
                    String mallStatus = entry.getDynamicObject("prodpool").getString("mallstatus");
                    // The first row whose pool mallstatus is neither UNSOLD nor SOLD rejects the
                    // record, and the break keeps later rows from adding the same message again.
                    if (!MallStatusEnum.UNSOLD.getVal().equals(mallStatus) && !MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请反审核后进行修改。", "EntProdManageInfoChangeValidator_1", "scm-ent-opplugin", new Object[0]));
                        break;
                    }
                }
            }
        }
    }
}
