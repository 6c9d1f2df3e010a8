/*
 * Rejects bills in the batch whose validity period overlaps another stored pmm_protocol record
 * with the same partyb, when their material lists or applicable orgs collide. validate gathers
 * partyb ids from the batch, and validateOrg queries the stored protocols of those ids. It then
 * indexes them by partyb, bill number, org set and material list. doValidator checks each bill
 * with checkAllOrgProtocol first, which handles bills whose purmode is "1", and runs
 * dealPartOrgProtocol only when that check returned true. The maps built in validateOrg are read,
 * never changed, by both checks.
 */
package kd.scm.pmm.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmmProtocolUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {

        Set<Long> supIdSet = new HashSet<>(1024);
        Set<Long> materialIdSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Both the referenced partyb object and the raw partyb_id field are read, so a bill
            // that carries only the id still reaches the query filter; a repeated id is absorbed
            // by the set.
            if (null != dynamicObject.getDynamicObject("partyb")) {
                supIdSet.add(dynamicObject.getDynamicObject("partyb").getLong("id"));
            }
            if (null != dynamicObject.get("partyb_id")){
                supIdSet.add(dynamicObject.getLong("partyb_id"));
            }
        }

        // Material ids of every bill in this batch; doValidator compares each bill using its own
        // material rows only.
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity1");
            for (DynamicObject row : entryCol) {
                if (null != row.getDynamicObject("material")) {
                    Long materialId = row.getDynamicObject("material").getLong("id");
                    materialIdSet.add(materialId);
                }
            }
        }

        // With no partyb in any bill nothing is queried and no error is added, because every
        // stored-protocol lookup is keyed by partyb.
        if (supIdSet.size() > 0) {
            this.validateOrg(supIdSet, materialIdSet);
        }
    }

    /**
     * The stored results can include records with the batch's own bill numbers; both checks skip
     * an entry whose number equals the bill being checked, so a bill is never compared with
     * itself.
     */
    private void validateOrg(Set<Long> supIdSet, Set<Long> materialIdSet) {

        Map<String, Object> orgMap = new HashMap<>(1024);
        Set<String> orgAllProtocol = new HashSet<>(1024);
        Map<String, Object> billno_allContainOrgMap = new HashMap<>(1024);
        Map<String, List<Long>> billno_materialsMap = new HashMap<>(1024);

        // Stored protocols are limited to the batch's partyb ids, a protocolstatus of A, B or a
        // single space, and a confirmstatus other than D; both queries below use this same filter.
        QFilter qFilter = new QFilter("partyb", "in", supIdSet);
        QFilter protocolQFilter = new QFilter("protocolstatus", "=", "A");
        protocolQFilter.or(new QFilter("protocolstatus", "=", "B"));
        protocolQFilter.or(new QFilter("protocolstatus", "=", " "));
        qFilter.and(protocolQFilter);
        qFilter.and(new QFilter("confirmstatus", "!=", "D"));
        String selector = "effectdate,billno,invaliddate,entryentity.orgname,entryentity.orgname.name,partyb.id,purmode";
        // Selecting entryentity fields returns one row per org entry row, so a bill number can
        // appear several times in this result.
        DynamicObjectCollection entryCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());
        selector = "billno,entryentity1.material,entryentity1.materialname";
        // Likewise this returns one row per material row; the loop below regroups them into one
        // material-id list per bill number, keeping duplicates.
        DynamicObjectCollection entryMaterialCol = QueryServiceHelper.query("pmm_protocol", selector, qFilter.toArray());
        for (DynamicObject row : entryMaterialCol) {
            String billno = row.getString("billno");
            Long materialId = row.getLong("entryentity1.material");
            // A new list is made for each row but is replaced by the stored list when the bill
            // number was already seen, so the rows of one bill accumulate in a single list.
            List<Long> materials = new ArrayList<>(1024);
            if (null != billno_materialsMap.get(billno)) {
                materials = billno_materialsMap.get(billno);
            }
            materials.add(materialId);
            billno_materialsMap.put(billno, materials);
        }
        //构建不能交叉的对象
        //构建不能交叉的对象：orgMap（{supID,{{billno,[生效日期，失效日期]}
        //构建不能交叉的对象：orgAllProtocol（{存在全组织的单据}）
        //构建不能交叉的对象：billno_allContainOrgMap（{billno,非全组织协议的组织Set}）
        //构建不能交叉的对象：billno_materialsMap（{billno,材料集合}）
        Set<Long> noContainOrgIDSet = null;
        // Every org row of a bill carries the same header dates, so rewriting the bill's date pair
        // for each row leaves the same pair in place.
        for (DynamicObject row : entryCol) {
            String billno = row.getString("billno");
            Date effectdate = row.getDate("effectdate");
            Date invaliddate = row.getDate("invaliddate");
            Long orgID = row.getLong("entryentity.orgname");
            String partyb = row.getString("partyb.id");

            String purmode = row.getString("purmode");

            // orgMap is keyed by the partyb id as a string, and its value maps bill number to
            // [effectdate, invaliddate]; invaliddate may be null, which the checks treat as a
            // period with no end.
            Map<String, List<Date>> protocolMap = new HashMap<>(1024);
            Object protocolMapObj = orgMap.get(partyb);
            if (null != protocolMapObj) {
                protocolMap = (Map<String, List<Date>>) protocolMapObj;
            }
            List<Date> dateList = new ArrayList<>(1024);
            dateList.add(effectdate);
            dateList.add(invaliddate);
            protocolMap.put(billno, dateList);
            orgMap.put(partyb, protocolMap);

            // Bills with purmode other than "1" collect the org id of each row into a per-bill
            // set. Bills with purmode "1" are recorded only by number in orgAllProtocol and get no
            // org set, so later a missing set means no org restriction.
            if (!"1".equals(purmode)) {
                if (null != billno_allContainOrgMap.get(billno)) {
                    noContainOrgIDSet = (Set<Long>) billno_allContainOrgMap.get(billno);
                } else {
                    noContainOrgIDSet = new HashSet<>(1024);
                }
                noContainOrgIDSet.add(orgID);
                billno_allContainOrgMap.put(billno, noContainOrgIDSet);
            } else {
                orgAllProtocol.add(billno);
            }
        }

        doValidator(orgMap, orgAllProtocol, billno_allContainOrgMap, billno_materialsMap, materialIdSet);
    }


    /**
     * 数据校验
     *
     * @param orgMap
     * @param orgAllProtocol
     * @param billno_allContainOrgMap
     * @param billno_materialsMap:单号对应材料的集合
     * @param materialIdSet:材料ID的集合
     */
    private void doValidator(Map<String, Object> orgMap, Set<String> orgAllProtocol, Map<String, Object> billno_allContainOrgMap, Map<String, List<Long>> billno_materialsMap, Set<Long> materialIdSet) {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            Set<Long> billMaterialIdSet = new HashSet<>(1024);
            for (DynamicObject row : extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity1")) {
                if (null != row.getDynamicObject("material")) {
                    billMaterialIdSet.add(row.getDynamicObject("material").getLong("id"));
                }
            }
            // checkAllOrgProtocol adds its own errors and returns false on a conflict. It also
            // returns false, without an error, for a purmode "1" bill with no effectdate when
            // another protocol of the same partyb exists. Only a true result lets the per-org
            // check run, so one bill never receives messages from both checks.
            boolean isAllOrgPassed = checkAllOrgProtocol(extendedDataEntity, orgMap, billno_materialsMap, billMaterialIdSet, orgAllProtocol);
            if (isAllOrgPassed) {
                dealPartOrgProtocol(extendedDataEntity, orgMap, billno_materialsMap, billMaterialIdSet, orgAllProtocol, billno_allContainOrgMap);

            }
        }
    }

    /**
     * 按组织隔离处理
     *
     * @param extendedDataEntity
     * @param orgMap
     * @param billno_materialsMap
     * @param materialIdSet
     * @param orgAllProtocol
     * @param billno_allContainOrgMap
     */
    private void dealPartOrgProtocol(ExtendedDataEntity extendedDataEntity, Map<String, Object> orgMap, Map<String, List<Long>> billno_materialsMap, Set<Long> materialIdSet, Set<String> orgAllProtocol, Map<String, Object> billno_allContainOrgMap) {
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();

        DynamicObjectCollection entryCOl = dynamicObject.getDynamicObjectCollection("entryentity");

        Date effectdate = dynamicObject.getDate("effectdate");
        Date invaliddate = dynamicObject.getDate("invaliddate");
        String billno = dynamicObject.getString("billno");
        // The partyb id is taken from the object when loaded, else from partyb_id, and read as a
        // string so it matches the keys of orgMap.
        String partyb = "";
        if (null != dynamicObject.getDynamicObject("partyb")) {
            partyb = dynamicObject.getDynamicObject("partyb").getString("id");
        } else {
            partyb = dynamicObject.getString("partyb_id");
        }

        StringBuilder stringBuilder = new StringBuilder();
        Map<String, List<Date>> protocolMap = (Map<String, List<Date>>) orgMap.get(partyb);
        // A bill without org rows gets no per-org check.
        if (entryCOl.size() == 0) {
            return;
        }
        String orgBillno = "";
        // Messages that name no org are added once, not once per org row.
        Set<String> addedMsgs = new HashSet<>(16);
        //明细适用组织
        for (DynamicObject row : entryCOl) {
            // protocolMap is null when no stored protocol matched this partyb, and then no row
            // produces an error.
            if (null != protocolMap && protocolMap.size() > 0) {
                for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
                    String protocolNum = map.getKey();
                    if (protocolNum.equals(billno)) {
                        continue;
                    }
                    //按组织隔离，
                    if (!"1".equals(dynamicObject.getString("purmode"))) {
                        // For an org-isolated bill, a row without an org is skipped, and another
                        // protocol is compared only if its org set contains this row's org. For
                        // example, with row org 7, a protocol covering {3,5} is skipped while one
                        // covering {7} is compared. A purmode "1" protocol has no set, so its null
                        // passes for every org.
                        Set<Long> orgIds = (Set<Long>) billno_allContainOrgMap.get(protocolNum);
                        if (row.getDynamicObject("orgname") == null) {
                            continue;
                        }
                        Long orgId = row.getDynamicObject("orgname").getLong("id");
                        if (null != orgIds && !orgIds.contains(orgId)) {
                            continue;
                        }
                    }

                    List<Date> dates = map.getValue();


                    // The other protocol's period is rendered as start-end, or start-~ when it has
                    // no invaliddate, for the per-org message below.
                    stringBuilder.setLength(0);
                    stringBuilder.append(getDateString(dates.get(0))).append('-');
                    //失效日期为空则用~表示
                    if (null == dates.get(1)) {
                        stringBuilder.append('~');
                    } else {
                        stringBuilder.append(getDateString(dates.get(1)));
                    }

                    // A bill missing either of its own dates is not compared here.
                    if (effectdate == null || null == invaliddate) {
                        continue;
                    }


                    // Periods overlap when this bill starts no later than the other ends (a null
                    // end never ends) and ends no earlier than the other starts, so equal boundary
                    // dates count as overlap.
                    if ((null == dates.get(1) || !effectdate.after(dates.get(1))) && (null == invaliddate || !invaliddate.before(dates.get(0)))) {
                        //期数有交叉，但无相同物料，不存在交叉
                        List<Long> tarMaterials = billno_materialsMap.get(protocolNum);

                        // When the other protocol's material list is empty, this bill's whole set
                        // comes back, so an empty stored list overlaps any materials this bill
                        // has.
                        Set<Long> sharedMaterialIdSet = getSharedMaterialIdSet(materialIdSet, tarMaterials);

                        // A shared material produces the org-isolated wording when the other
                        // protocol has a non-empty org set, otherwise the material-duplicate
                        // wording. addedMsgs stops the same text repeating for each org row, and
                        // continue moves on to the next protocol.
                        if (materialIdSet.size() > 0 && sharedMaterialIdSet.size() > 0) {
                            if (null != billno_allContainOrgMap.get(protocolNum)) {
                                Set<Long> orgIds = (Set<Long>) billno_allContainOrgMap.get(protocolNum);
                                if (null != orgIds && orgIds.size() > 0) {
                                    String msg = ResManager.loadKDString("协议有效期内存在按组织隔离及物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolSubmitValidator_5", "scm-pmm-opplugin", new Object[]{protocolNum});
                                    if (addedMsgs.add(msg)) {
                                        addErrorMessage(extendedDataEntity, msg);
                                    }
                                    continue;
                                }

                                String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolSubmitValidator_6", "scm-pmm-opplugin", new Object[]{protocolNum});
                                if (addedMsgs.add(msg)) {
                                    addErrorMessage(extendedDataEntity, msg);
                                }
                                continue;
                            }

                            String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolSubmitValidator_6", "scm-pmm-opplugin", new Object[]{protocolNum});
                            if (addedMsgs.add(msg)) {
                                addErrorMessage(extendedDataEntity, msg);
                            }
                            continue;
                        }

                        // Reached when this bill has no materials or shares none. When both sides
                        // list materials, disjoint lists mean no conflict: this bill {1,2} against
                        // another with {3} gives an empty shared set and is skipped.
                        if (materialIdSet.size() > 0 && tarMaterials.size() > 0) {
                            continue;
                        }

                        // The remaining case is a bill with no material rows that overlaps in
                        // time. The first such protocol ends the scan for this org row: the
                        // all-org wording is used when the other has purmode "1", else a message
                        // naming the row's org, the other period and its number.
                        if (orgAllProtocol.contains(protocolNum)) {
                            orgBillno = protocolNum;
                            String msg = ResManager.loadKDString("协议有效期已存在全集团共享的协议({0})，不允许交叉。", "PmmProtocolSubmitValidator_3", "scm-pmm-opplugin", new Object[]{orgBillno});
                            if (addedMsgs.add(msg)) {
                                this.addErrorMessage(extendedDataEntity, msg);
                            }
                            break;
                        } else {
                            // This message is not deduplicated because it names the org, so each
                            // conflicting org row yields its own error.
                            String msg = ResManager.loadKDString("{0}在{1}期间内存在交叉协议({2})", "PmmProtocolSubmitValidator_0", "scm-pmm-opplugin", new Object[]{row.getDynamicObject("orgname").getString("name"), stringBuilder.toString(), protocolNum});
                            this.addErrorMessage(extendedDataEntity, msg);
                            break;
                        }
                    }
                }


            }


        }
    }

    //全组织存在交叉的处理
    private boolean checkAllOrgProtocol(ExtendedDataEntity extendedDataEntity, Map<String, Object> orgMap, Map<String, List<Long>> billno_materialsMap, Set<Long> materialIdSet, Set<String> orgAllProtocol) {
        // Applies only to bills with purmode "1", returning true for any other purmode. It makes
        // two passes over the other stored protocols of the same partyb: the first needs both of
        // this bill's dates, the second also runs when invaliddate is missing.
        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
        Date effectdate = dynamicObject.getDate("effectdate");
        Date invaliddate = dynamicObject.getDate("invaliddate");
        String billno = dynamicObject.getString("billno");
        String partyb = "";
        if (null != dynamicObject.getDynamicObject("partyb")) {
            partyb = dynamicObject.getDynamicObject("partyb").getString("id");
        } else {
            partyb = dynamicObject.getString("partyb_id");
        }

        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder msgBuilder = new StringBuilder();
        Map<String, List<Date>> protocolMap = (Map<String, List<Date>>) orgMap.get(partyb);
        String orgBillno = "";
        if ("1".equals(dynamicObject.getString("purmode"))) {
            if (null != protocolMap && protocolMap.size() > 0) {
                boolean isContinue = true;
                for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
                    String protocolNum = map.getKey();
                    if (protocolNum.equals(billno)) {
                        continue;
                    }
                    List<Date> dates = map.getValue();
                    // The first pass skips every entry when either own date is missing, leaving
                    // such bills to the second pass.
                    if (null == effectdate || null == invaliddate) {
                        continue;
                    }


                    // Same overlap rule as in dealPartOrgProtocol, written as its negation: skip
                    // when the other ends before this bill starts, or this bill ends before the
                    // other starts.
                    if ((null != dates.get(1) && effectdate.after(dates.get(1))) || (null != invaliddate && invaliddate.before(dates.get(0)))) {
                        continue;
                    }
                    List<Long> tarmaterials = billno_materialsMap.get(protocolNum);
                    Set<Long> sharedMaterialIdSet = getSharedMaterialIdSet(materialIdSet, tarmaterials);
                    // The first overlapping protocol that shares a material stops the check with
                    // one error and a false result.
                    if (materialIdSet.size() > 0 && sharedMaterialIdSet.size() > 0) {
                        String msg = ResManager.loadKDString("协议有效期内存在物料清单重复的协议（{0}），不允许交叉。", "PmmProtocolSubmitValidator_6", "scm-pmm-opplugin", new Object[]{protocolNum});
                        addErrorMessage(extendedDataEntity, msg);
                        isContinue = false;
                        break;
                    }
                }
                if (!isContinue) {
                    return false;
                }

                // With both own dates present, any overlap sharing a material already failed in
                // the first pass, so a match in this pass arises only when this bill has no
                // invaliddate.
                for (Map.Entry<String, List<Date>> map : protocolMap.entrySet()) {
                    String protocolNum = map.getKey();
                    if (protocolNum.equals(billno)) {
                        continue;
                    }
                    List<Date> dates = map.getValue();


                    stringBuilder.setLength(0);
                    stringBuilder.append(getDateString(dates.get(0))).append('-');
                    if (null == dates.get(1)) {
                        stringBuilder.append('~');
                    } else {
                        stringBuilder.append(getDateString(dates.get(1)));
                    }


                    // A missing effectdate returns false without an error as soon as one other
                    // protocol exists, which also skips dealPartOrgProtocol for this bill.
                    if (effectdate == null) {
                        return false;
                    }

                    if ((null != dates.get(1) && effectdate.after(dates.get(1))) || (null != invaliddate && invaliddate.before(dates.get(0)))) {
                        continue;
                    }
                    List<Long> tarmaterials = billno_materialsMap.get(protocolNum);
                    Set<Long> sharedMaterialIdSet = getSharedMaterialIdSet(materialIdSet, tarmaterials);
                    // The shared set is also empty whenever this bill has no material rows, so a
                    // purmode "1" bill without materials passes this pass.
                    if (sharedMaterialIdSet.size() == 0) {
                        continue;
                    }
                    // Each conflicting number is appended with a trailing semicolon; meeting a
                    // protocol that is itself purmode "1" stops the pass and switches to the
                    // all-org message.
                    msgBuilder.append(protocolNum).append(';');
                    if (orgAllProtocol.contains(protocolNum)) {
                        orgBillno = protocolNum;
                        break;
                    }
                }
            }
            if (!StringUtils.isEmpty(orgBillno)) {
                String msg = ResManager.loadKDString("协议有效期已存在全集团共享的协议({0})，不允许交叉。", "PmmProtocolSubmitValidator_3", "scm-pmm-opplugin", new Object[]{orgBillno});
                this.addErrorMessage(extendedDataEntity, msg);
                return false;
            }
            // The trailing semicolon is cut before the list is inserted, so "P1;P2;" becomes
            // "P1;P2".
            if (msgBuilder.length() > 0) {
                String msg = ResManager.loadKDString("协议有效期已存在按组织隔离的协议({0})，不允许交叉。", "PmmProtocolSubmitValidator_2", "scm-pmm-opplugin", new Object[]{msgBuilder.subSequence(0, msgBuilder.length() - 1)});
                this.addErrorMessage(extendedDataEntity, msg);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取与目标物料重叠的材料ID集合，目标物料为空时返回源集合
     *
     * @param srcMaterialIdSet
     * @param tarMaterials
     * @return
     */
    private Set<Long> getSharedMaterialIdSet(Set<Long> srcMaterialIdSet, List<Long> tarMaterials) {
        // When the list is empty this returns srcMaterialIdSet itself, not a copy, so callers must
        // not modify the result. Otherwise it keeps the source ids found in the list: source
        // {1,2,3} with list [2,4,2] gives {2}.
        Set<Long> sharedMaterialIds = new HashSet<>(1024);
        if (tarMaterials.size() == 0) {
            return srcMaterialIdSet;
        }
        for (Long id : srcMaterialIdSet) {
            if (tarMaterials.contains(id)) {
                sharedMaterialIds.add(id);
            }
        }
        return sharedMaterialIds;
    }

    /**
     * 获取转换后的日期的字符串
     *
     * @param date :Date类型的日期
     * @return
     */
    private String getDateString(Date date) {
        // The date is converted in the JVM default time zone, so the printed day depends on the
        // server's zone setting.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }
}
