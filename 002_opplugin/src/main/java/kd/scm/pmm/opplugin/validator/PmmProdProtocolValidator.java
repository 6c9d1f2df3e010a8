/*
 * Rejects upload or download requests when a goods and protocol pair already appears either in a
 * pmm_prodpool row with a blocking mall status or in another pending ent_prodrequest of the same
 * biztype. validate sorts the batch's goods ids and protocol ids by biztype, and check runs once
 * for each biztype that has goods. check merges the two query results, counts them per
 * goods-protocol key, and adds one message for each matching entry row of each entity whose
 * cfmstatus is null or E.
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

public class PmmProdProtocolValidator extends AbstractValidator {
    /**
     * Biztype codes read from each entity; an entity with any other biztype contributes neither
     * goods nor protocols to either check.
     */
    private static String BIZTYPE_UPLOAD = "1";
    private static String BIZTYPE_DOWNLOAD = "2";

    @Override
    public void validate() {
        Set<Long> uploadProdIds = new HashSet<>(1024);
        Set<Long> downloadProdIds = new HashSet<>(1024);
        Set<Long> uploadProtocolIds = new HashSet<>(1024);
        Set<Long> downloadProtocolIds = new HashSet<>(1024);
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String biztype = dynamicObject.getString("biztype");
            // The protocol id is collected even when the entity has no goods rows, which widens
            // the protocol filter used in check.
            Long protocolid = dynamicObject.getLong("protocolid_id");
            if (BIZTYPE_UPLOAD.equals(biztype)){
                uploadProtocolIds.add(protocolid);
            }else if (BIZTYPE_DOWNLOAD.equals(biztype)){
                downloadProtocolIds.add(protocolid);
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                Long goods = row.getDynamicObject("goods").getLong("id");
                if (BIZTYPE_UPLOAD.equals(biztype)){
                    uploadProdIds.add(goods);
                }else if (BIZTYPE_DOWNLOAD.equals(biztype)){
                    downloadProdIds.add(goods);
                }
            }
        }
        // Each check runs only when its biztype has goods, so no query is issued with an empty
        // goods list.
        if (!uploadProdIds.isEmpty()){
            check(uploadProdIds, uploadProtocolIds, BIZTYPE_UPLOAD);
        }
        if (!downloadProdIds.isEmpty()){
            check(downloadProdIds, downloadProtocolIds, BIZTYPE_DOWNLOAD);
        }
    }

    private void check(Set<Long> prodIds, Set<Long> protocolIds, String biztype) {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Counts how many pool rows plus pending request rows share a key of the form
        // goods-protocol. For example, goods 101 under protocol 7 gives "101-7".
        Map<String, Integer> progoodCountMap = new HashMap<>(1024);
        QFilter qFilter = new QFilter("goods", "in", prodIds);
        qFilter.and(new QFilter("protocol", "in", protocolIds));
        if (BIZTYPE_UPLOAD.equals(biztype)){
            // For upload, the pool rows that block are those with mallstatus SOLD or UNSOLD. For
            // download, every other mallstatus blocks, so the two checks use complementary status
            // sets.
            qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()).or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        }else {
            qFilter.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        }
        DynamicObjectCollection prodrequests = QueryServiceHelper.query("pmm_prodpool",
                "goods,protocol", qFilter.toArray());
        QFilter qfilter = new QFilter("entryentity.goods", "in", prodIds);
        qfilter.and(new QFilter("protocolid", "in", protocolIds));
        // Only request bills with cfmstatus A and the same biztype count as pending.
        qfilter.and(new QFilter("cfmstatus", "=", "A"));
        if (BIZTYPE_UPLOAD.equals(biztype)){
            qfilter.and("biztype", "=", BIZTYPE_UPLOAD);
        }else {
            qfilter.and("biztype", "=", BIZTYPE_DOWNLOAD);
        }
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest",
                "entryentity.goods goods,protocolid protocol", qfilter.toArray());
        // prodrequests holds the pool rows. The request rows are appended to it so that a single
        // loop counts both sources.
        prodrequests.addAll(prodRequests);
        StringBuilder strBuffer = new StringBuilder();
        for (DynamicObject info : prodrequests) {
            strBuffer.setLength(0);
            strBuffer.append(info.getLong("goods")).append('-').append(info.getLong("protocol"));
            int count = 0;
            if (progoodCountMap.containsKey(strBuffer.toString())) {
                count = progoodCountMap.get(strBuffer.toString());
            }
            // Worked example: one pool row and one request row for goods 101 and protocol 7 leave
            // "101-7" mapped to 2. Any count of 1 or more raises a message below.
            progoodCountMap.put(strBuffer.toString(), ++count);
        }
        // Every entity in the batch is matched here, whatever its own biztype. The wording of the
        // message follows the biztype argument.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Entities whose cfmstatus is set to anything other than E are skipped; a null or E
            // cfmstatus is checked.
            if (null != dynamicObject.getString("cfmstatus") && !dynamicObject.getString("cfmstatus").equals("E")) {
                continue;
            }
            String protocolName = "";
            // A missing protocol leaves the name blank, which selects the upload message that
            // names no protocol.
            if (dynamicObject.getDynamicObject("protocolid") != null){
                protocolName = dynamicObject.getDynamicObject("protocolid").getString("billno");
            }
            Long protocolid = dynamicObject.getLong("protocolid_id");
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryCol) {
                strBuffer.setLength(0);
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                Long goods = row.getDynamicObject("goods").getLong("id");
                String goodName = row.getDynamicObject("goods").getString("name");
                strBuffer.append(goods).append('-').append(protocolid);
                if (progoodCountMap.containsKey(strBuffer.toString())) {
                    int count = progoodCountMap.get(strBuffer.toString());
                    if (count < 1) {
                        continue;
                    }
                    if (StringUtils.isNotBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)){
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已关联商城协议{1}或正在上架申请中",
                            "PmmProdProtocolValidator_0", "scm-pmm-opplugin", new Object[]{goodName, protocolName}));
                    } else if (StringUtils.isBlank(protocolName) && BIZTYPE_UPLOAD.equals(biztype)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已上架或正在上架申请中",
                            "PmmProdProtocolValidator_1", "scm-pmm-opplugin", new Object[]{ goodName }));
                    }else {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}已下架或正在下架申请中",
                                "PmmProdProtocolValidator_2", "scm-pmm-opplugin", new Object[]{ goodName }));
                    }
                }
            }
        }

    }

}
