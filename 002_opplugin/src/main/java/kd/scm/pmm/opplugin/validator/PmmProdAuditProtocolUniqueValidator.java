/*
 * Rejects requests whose goods would belong to two protocols that overlap in time and share an
 * organisation. validate first collects one goods/protocol/request entry per goods row. It then
 * loads dates and organisations for each request protocol and runs validatorProdRequest against
 * other pending listing requests. Finally it compares each goods row with the active pool records
 * of the same goods. Protocol data travels as a three-element list of effective date, invalid date
 * and organisation id set; getProtocolDynMap builds it and both checks read it by index. Requests
 * whose biztype is "2" or that have no protocol are skipped in every loop.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品目录校验
 * 功能：商品管理中心如果商品属于一个有效期内的协议，则不允许另一个比该协议有效期重复的协议存在该商品
 */
public class PmmProdAuditProtocolUniqueValidator extends AbstractValidator {
    /**
     * A pool record conflicts with a goods row when the goods id after the '_' in its
     * poolId_DatesMap key matches, both its protocol dates are set, its period overlaps the
     * request protocol's period, and getSharedOrgIds finds a common organisation.
     */
    @Override
    public void validate() {
        // These are parallel lists with one entry per goods row, so a protocol or request id
        // repeats once for each of its goods. Index i of all three lists describes the same row.
        List<Long> goodsIdList = new ArrayList<>(1024);
        List<Long> protocolIdList = new ArrayList<>(1024);
        List<Long> requestIdList = new ArrayList<>(1024);
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
            String biztype = dataEntity.getString("biztype");
            if("2".equals(biztype)){//业务类型为2时不校验
                continue;
            }
            if (protocol == null) {
                continue;
            }
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entrys) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (null == goods) {
                    continue;
                }
                goodsIdList.add(goods.getLong("id"));
                protocolIdList.add(protocol.getLong("id"));
                requestIdList.add(dataEntity.getLong("id"));
            }
        }
        if (goodsIdList.size() > 0) {
            // Each protocol id maps to [effectdate, invaliddate, org id set], which the second
            // loop reads at indexes 0, 1 and 2.
            Map<Long, List<Object>> protocolId_DynMap = this.getProtocolDynMap(protocolIdList);
            Map<String, List<Date>> poolId_DatesMap = new HashMap<>(1024);
            Map<String, List<Long>> poolId_orgsMap = new HashMap<>(1024);
            Map<Long, DynamicObject> poolMap = new HashMap<>(1024);
            Map<Long, String> org_nameMap = new HashMap<>(1024);
            getDataByGoodsIds(goodsIdList, poolId_DatesMap, poolId_orgsMap, poolMap, org_nameMap);
            // Runs before the pool check and adds its own errors, so one request can be reported
            // by both checks.
            this.validatorProdRequest(requestIdList, goodsIdList, protocolIdList);
            for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                // Uses the same biztype and protocol filters as the first loop, so every protocol
                // reached here was part of the getProtocolDynMap query.
                String biztype = dataEntity.getString("biztype");
                if("2".equals(biztype)){//业务类型为2时不校验
                    continue;
                }
                DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
                if (protocol == null) {
                    continue;
                }
                List<Object> protocolDataList = protocolId_DynMap.get(protocol.getLong("id"));
                Date effectdate = (Date) protocolDataList.get(0);
                Date invaliddate = (Date) protocolDataList.get(1);
                Set<Long> orgIDSet = (Set<Long>) protocolDataList.get(2);
                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entrys) {
                    DynamicObject goods = row.getDynamicObject("goods");
                    if (null == goods) {
                        continue;
                    }
                    long goodsId = goods.getLong("id");
                    // Scans the pool records fetched for all goods, not just this one; the split
                    // key below narrows them to this goods.
                    for (Map.Entry<String, List<Date>> map : poolId_DatesMap.entrySet()) {
                        String poolid_goodsId = map.getKey();
                        List<Date> dateList = map.getValue();
                        Date proEffectdate = dateList.get(0);
                        Date proInvaliddate = dateList.get(1);
                        // The key is "poolId_goodsId", so index 0 is the pool id and index 1 is
                        // the goods id, compared as text.
                        String[] poolids = poolid_goodsId.split("_");
                        if (!poolids[1].equals(String.valueOf(goodsId))) {
                            continue;
                        }
                        String poolId = poolids[0];
                        List<Long> orgs = poolId_orgsMap.get(poolId);
                        Set<Long> sharedOrgIds = this.getSharedOrgIds(orgIDSet, orgs);
                        // The periods overlap unless one ends before the other begins, and a null
                        // request date leaves that side open. For example, a request protocol
                        // valid on days 10–20 and a pool protocol valid on days 21–30 give
                        // invaliddate before proEffectdate, so there is no error. Days 15–25 would
                        // overlap and, with a shared organisation, be reported.
                        if (null == proEffectdate || null == proInvaliddate
                                || (null != effectdate && effectdate.after(proInvaliddate))
                                || (null != invaliddate && invaliddate.before(proEffectdate))
                                || sharedOrgIds.size() <= 0) {
                            continue;
                        }
                        // The error names the protocol of the conflicting pool itself.
                        DynamicObject pool = poolMap.get(Long.valueOf(poolId));
                        addErrorMessage(rowDataEntity, ResManager.loadKDString("商品编号{0}，该生效期间已关联协议{1}，不支持关联多个。",
                                "PmmProdAuditProtocolUniqueValidator_0", "scm-pmm-opplugin",
                                pool.getString("goods.number"), pool.getString("protocol.billno")));
                        // Stops at the first conflicting pool, so this check adds at most one
                        // error per goods row.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 校验协议有效期内是否存在未审批的上架申请
     */
    private void validatorProdRequest(List<Long> requestIdList, List<Long> goodsIdList, List<Long> protocolIdList) {
        // Maps protocol id to goods ids of pending listing requests (biztype "1", cfmstatus or
        // billstatus "A") that contain any goods being validated. When there are none, nothing can
        // conflict.
        Map<Long, List<Long>> protocolId_GoodsIdMap = getProtocolByRequest(requestIdList, goodsIdList);
        if ( protocolId_GoodsIdMap.size() <= 0) {
            return;
        }
        ArrayList<Long> protocolIDs = new ArrayList<>(protocolId_GoodsIdMap.keySet());
        // The request protocols are added so one query loads dates and organisations for both
        // sides of the comparison.
        protocolIDs.addAll(protocolIdList);
        Map<Long, List<Object>> protocolId_DynMap = this.getProtocolDynMap(protocolIDs);
        // Keeps at most one pending request per protocol. It is used both to skip self-matches and
        // to supply the bill number shown in the error.
        Map<Long, DynamicObject> protocolId_RequestDynMap = getProdRequestDynMap(protocolIDs);
        Map<Long, Long> requestId_conflictReqMap = new HashMap<>(1024);
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            String biztype = dataEntity.getString("biztype");
            if("2".equals(biztype)){//业务类型为2时不校验
                continue;
            }
            DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
            if (protocol == null) {
                continue;
            }
            List<Object> protocolDataList = protocolId_DynMap.get(protocol.getLong("id"));
            Date effectdate = (Date) protocolDataList.get(0);
            Date invaliddate = (Date) protocolDataList.get(1);
            Set<Long> orgIDSet = (Set<Long>) protocolDataList.get(2);
            for (Map.Entry<Long, List<Long>> map : protocolId_GoodsIdMap.entrySet()) {
                // A target protocol whose pending request is one of the requests being validated
                // is skipped, so a request is not checked against itself.
                DynamicObject req = protocolId_RequestDynMap.get(map.getKey());
                if (null != req) {
                    if (requestIdList.contains(req.getLong("id"))) {
                        continue;
                    }
                }
                List<Object> tarProtocolDataList = protocolId_DynMap.get(map.getKey());
                Date tarEffectdate = (Date) tarProtocolDataList.get(0);
                Date tarInvaliddate = (Date) tarProtocolDataList.get(1);
                Set<Long> tarOrgIDSet = (Set<Long>) tarProtocolDataList.get(2);
                // getSharedOrgIds treats the target protocol as covering every organisation when
                // its set is empty or holds only 0.
                Set<Long> sharedOrgIds = this.getSharedOrgIds(orgIDSet, new ArrayList<>(tarOrgIDSet));
                // The roles are the reverse of the pool check: here the request protocol's own
                // dates must both be set, while a null date on the target protocol leaves that
                // side open.
                if (null == effectdate || null == invaliddate
                        || (null != tarEffectdate && tarEffectdate.after(invaliddate))
                        || (null != tarInvaliddate && tarInvaliddate.before(effectdate))
                        || sharedOrgIds.size() <= 0) {
                    continue;
                }
                // Only the first overlapping protocol is recorded per request, so the goods check
                // below compares against that protocol's pending goods alone.
                requestId_conflictReqMap.put(dataEntity.getLong("id"), map.getKey());
                break;
            }
        }
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dataEntity = rowDataEntity.getDataEntity();
            String biztype = dataEntity.getString("biztype");
            if("2".equals(biztype)){//业务类型为2时不校验
                continue;
            }
            DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
            if (protocol == null) {
                continue;
            }
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entrys) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (null == goods) {
                    continue;
                }
                long id = dataEntity.getLong("id");
                long goodsId = goods.getLong("id");
                // Requests that found no overlapping protocol raise nothing.
                if (null == requestId_conflictReqMap.get(id)) {
                    continue;
                }
                Long protocolId = requestId_conflictReqMap.get(id);
                List<Long> goodIds = protocolId_GoodsIdMap.get(protocolId);
                DynamicObject reqDyn = protocolId_RequestDynMap.get(protocolId);
                // An error needs both an overlapping period and the same goods in that protocol's
                // pending requests. Goods that the protocol's requests do not contain pass.
                if (goodIds.contains(goodsId)) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("商品编号{0}协议有效期内存在未审批的上架申请{1}，不支持重复申请。",
                            "PmmProdAuditProtocolUniqueValidator_1", "scm-pmm-opplugin",
                            goods.getString("number"), reqDyn.getString("billno")));
                }
            }
        }
    }

    /**
     * Finds pending listing requests for the given protocols and indexes them by protocol id.
     */
    private Map<Long, DynamicObject> getProdRequestDynMap(ArrayList<Long> protocolIds) {
        Map<Long, DynamicObject> prodRequestDynMap = new HashMap<>(1024);
        QFilter filter = new QFilter("protocolid.id", "in", protocolIds);
        QFilter statusFilter = new QFilter("cfmstatus", "=", "A");
        // The status filter is combined as one OR group, giving protocol in list AND biztype = "1"
        // AND (cfmstatus = "A" OR billstatus = "A").
        statusFilter.or(new QFilter("billstatus", "=", "A"));
        filter.and("biztype", "=", "1");
        filter.and(statusFilter);
        String prodSelectors = "id,protocolid,billno";
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSelectors,
                new QFilter[] {filter});
        for (DynamicObject prod : prodDynColl) {
            // Several pending requests on one protocol collapse to the last row returned.
            prodRequestDynMap.put(prod.getLong("protocolid"), prod);
        }
        return prodRequestDynMap;
    }

    /**
     * Builds protocol id to goods ids from pending listing requests (biztype "1", cfmstatus or
     * billstatus "A") that contain any of the given goods.
     */
    private Map<Long, List<Long>> getProtocolByRequest(List<Long> requestIdList, List<Long> goodsIdList) {
        QFilter filter = new QFilter("entryentity.goods.id", "in", goodsIdList);
        QFilter statusFilter = new QFilter("cfmstatus", "=", "A");
        statusFilter.or(new QFilter("billstatus", "=", "A"));
        filter.and(statusFilter);
        filter.and(new QFilter("biztype", "=", "1"));
        // Selecting an entry field returns the requests flattened by entry, so a protocol collects
        // one goods id per returned row.
        String prodSelectors = "id,entryentity.goods.id,protocolid,billno";
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("ent_prodrequest", prodSelectors,
                new QFilter[] {filter});
        Map<Long, List<Long>> protocolId_GoodsIdMap = new HashMap<>(1024);
        for (DynamicObject prod : prodDynColl) {
            Long protocolId = prod.getLong("protocolid");
            Long goodsId = prod.getLong("entryentity.goods.id");
            // Rows with no protocol or no goods, whether null or 0, are ignored.
            if (null == protocolId || protocolId.equals(0L) || null == goodsId || goodsId.equals(0L)) {
                continue;
            }
            // Reuses the protocol's existing list, so goods from several rows and requests
            // accumulate under it; duplicates are kept.
            List<Long> goodsIds = new ArrayList<>(1024);
            if (null != protocolId_GoodsIdMap.get(protocolId)) {
                goodsIds = protocolId_GoodsIdMap.get(protocolId);
            }
            goodsIds.add(goodsId);
            protocolId_GoodsIdMap.put(protocolId, goodsIds);
        }
        return protocolId_GoodsIdMap;
    }

    /**
     * 根据商品id获取数据
     */
    private void getDataByGoodsIds(List<Long> goodsIdList, Map<String, List<Date>> poolId_DatesMap,
                                   Map<String, List<Long>> poolId_orgsMap, Map<Long, DynamicObject> poolMap,
                                   Map<Long, String> org_nameMap) {
        // Only pool records of the given goods are considered, and only when protocol status is A
        // or B, mall status is A or B and sale status is A or C.
        QFilter filter = new QFilter("goods.id", "in", goodsIdList);
        QFilter protocolStatus = new QFilter("protocol.protocolstatus", "=", "A");
        protocolStatus.or(new QFilter("protocol.protocolstatus", "=", "B"));
        QFilter malstatus = new QFilter("mallstatus", "=", "A");
        malstatus.or(new QFilter("mallstatus", "=", "B"));
        QFilter salestatus = new QFilter("salestatus", "=", "A");
        salestatus.or(new QFilter("salestatus", "=", "C"));
        filter.and(protocolStatus).and(malstatus).and(salestatus);
        // The entry fields make the query return one row per pool entry, each carrying one
        // organisation.
        String prodSelectors = "id,goods.id,goods.number,protocol.billno,protocol.invaliddate,protocol.effectdate,entryentity.orgname,entryentity.orgname.name";
        DynamicObjectCollection prodDynColl = QueryServiceHelper.query("pmm_prodpool", prodSelectors, new QFilter[] {filter});
        for (DynamicObject row : prodDynColl) {
            // Joins the pool id and goods id with '_' so validate can split the key back and match
            // on goods id.
            String poolId = row.getString("id") + '_' + row.getString("goods.id");
            List<Date> dateList = new ArrayList<>(1024);
            dateList.add(row.getDate("protocol.effectdate"));
            dateList.add(row.getDate("protocol.invaliddate"));
            // Every row of a pool writes the same protocol dates, so repeated puts leave one
            // value.
            poolId_DatesMap.put(poolId, dateList);
            // Organisations from all rows of one pool accumulate in a single list keyed by the
            // pool id string.
            List<Long> orgList = new ArrayList<>();
            if (null != poolId_orgsMap.get(row.getString("id"))) {
                orgList = poolId_orgsMap.get(row.getString("id"));
            }
            orgList.add(row.getLong("entryentity.orgname"));
            poolId_orgsMap.put(row.getString("id"), orgList);
            // Keyed by pool id, so each pool keeps its own protocol.
            poolMap.put(row.getLong("id"), row);
            // Records each organisation id's display name for getOrgName.
            org_nameMap.put(row.getLong("entryentity.orgname"), row.getString("entryentity.orgname.name"));
        }
    }

    /**
     * 根据协议id,生成映射关系 <协议id,协议信息>
     */
    private Map<Long, List<Object>> getProtocolDynMap(List<Long> protocolIdList) {
        // The query returns one row per protocol entry, so a protocol id appears once for each of
        // its organisations.
        Map<Long, List<Object>> protocolId_DynMap = new HashMap<>(1024);
        String selectors = "id,effectdate,invaliddate,purmode,entryentity.orgname";
        QFilter qFilter = new QFilter("id", "in", protocolIdList);
        DynamicObjectCollection pmmProtocols = QueryServiceHelper.query("pmm_protocol", selectors, qFilter.toArray());
        for (DynamicObject row : pmmProtocols) {
            Long id = row.getLong("id");
            Date effectdate = row.getDate("effectdate");
            Date invaliddate = row.getDate("invaliddate");
            List<Object> dataList = new ArrayList<>(1024);
            Set<Long> orgIDSet = new HashSet<>(1024);
            // A repeated id reuses its list and org set. Clearing and re-adding keeps the layout
            // at exactly [effectdate, invaliddate, orgIDSet], which callers read by index.
            if (null != protocolId_DynMap.get(id)) {
                dataList = protocolId_DynMap.get(id);
                orgIDSet = (Set<Long>) dataList.get(2);
            }
            orgIDSet.add(row.getLong("entryentity.orgname"));
            dataList.clear();
            dataList.add(effectdate);
            dataList.add(invaliddate);
            dataList.add(orgIDSet);
            protocolId_DynMap.put(id, dataList);
        }
        return protocolId_DynMap;
    }

    /**
     * Joins the names of the given organisations with ';' and drops the last separator. For
     * example, ids {5, 7} named "East" and "West" give "East;West", and an id with no name appends
     * "null". The set must be non-empty, since otherwise the substring end is -1 and
     * String.substring throws.
     */
    private String getOrgName(Set<Long> sharedOrgIds, Map<Long, String> org_nameMap) {
        StringBuilder strBuffer = new StringBuilder();
        for (Long id : sharedOrgIds) {
            strBuffer.append(org_nameMap.get(id)).append(';');
        }
        return strBuffer.substring(0, strBuffer.toString().length() - 1);
    }

    /**
     * Returns the organisations of srcOrgs that also appear in tarOrgs. In both callers an empty
     * result means no shared organisation and therefore no conflict.
     */
    private Set<Long> getSharedOrgIds(Set<Long> srcOrgs, List<Long> tarOrgs) {
        Set<Long> sharedOrgIds = new HashSet<>(1024);
        // An empty target, or one holding only 0, counts as unrestricted, so the source set itself
        // is returned. For example, src {1, 2} with tar [0] gives {1, 2}, while tar [2, 3] gives
        // {2}. An empty source always yields an empty result.
        if (tarOrgs.size() == 0 || (tarOrgs.contains(0L) && tarOrgs.size() == 1)) {
            return srcOrgs;
        }
        for (Long id : srcOrgs) {
            if (tarOrgs.contains(id)) {
                sharedOrgIds.add(id);
            }
        }
        return sharedOrgIds;
    }
}
