/*
 * Edits which organizations can see a product-pool entry. It is opened from a parent form with the
 * custom parameter "prodPoolIds". Steps share state through page-cache keys: initData caches the
 * first pool's protocol and goods ids, and afterBindData uses the protocol id to cache the
 * protocol's visibility and organization ids. beforeF7Select and propertyChanged read those keys
 * through checkConflictOrgIds, which finds organizations already bound to the same goods under
 * another protocol in an overlapping period. The confirm operation copies the chosen organizations
 * and the visibility flag onto every pool passed in, then runs the "sold" operation on them.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 商品池组织可见范围设置
 */
public class PmmOrgScopeSettingEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static Log log = LogFactory.getLog(PmmOrgScopeSettingEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏点击监听
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit orgName = this.getControl("orgname");
        orgName.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //获取父页面设置的参数
        if(customParams.get("prodPoolIds") != null){
            List<Long> prodPoolIds = (List<Long>) customParams.get("prodPoolIds");
            initData(prodPoolIds);
        }
    }

    /**
     * Adds to conflictOrgIds every organization that may not be chosen and returns true if any was
     * added; the caller's set is filled in place.
     */
    private boolean checkConflictOrgIds(Set<Long> conflictOrgIds) {
        boolean isExistConflict=false;
        String protocolID = this.getPageCache().get("protocolID");
        String goodsId = this.getPageCache().get("goodsId");
        // Without a pool there is no goods to conflict on.
        if (goodsId == null) {
            return false;
        }
        String protocolIsGoodVisible = this.getPageCache().get("protocolIsGoodVisible");
        // 先剥离出冲突的orgid list，
        QFilter qFilter = new QFilter("goods.id", "=", Long.parseLong(goodsId));
        qFilter.and(new QFilter("protocol.id", "!=", 0L));
        QFilter protocolStatus = new QFilter("protocol.protocolstatus", "=", "A");
        protocolStatus.or(new QFilter("protocol.protocolstatus", "=", "B"));
        QFilter malstatus = new QFilter("mallstatus", "=", "A");
        malstatus.or(new QFilter("mallstatus", "=", "B"));
        qFilter.and(protocolStatus).and(malstatus);
        DynamicObjectCollection prodPoolDynColl = QueryServiceHelper.query("pmm_prodpool",
                "id,goods.id,protocol.id,protocol.effectdate,protocol.invaliddate,isgoodvisible,entryentity.orgname.id orgname",
                qFilter.toArray());
        // 此集合存放所有的OrgIds，包含当前协议包含的组织id
        Set<Long> srcOrgIds = new HashSet<>(1024);
        String protocolOrgIDSetJson = this.getPageCache().get("protocolOrgIDSet");
        // 从缓存中拿到已经加入的组织id. Small ids come back from JSON as Integer, so all are widened to Long.
        if (StringUtils.isNotBlank(protocolOrgIDSetJson)) {
            for (Object orgId : SerializationUtils.fromJsonString(protocolOrgIDSetJson, Set.class)) {
                srcOrgIds.add(((Number) orgId).longValue());
            }
        }
        Date srcEffectdate = null;
        Date srcInvaliddate = null;
        // Collects the current protocol's organizations and period; if several rows match, the
        // dates of the last row win.
        for (DynamicObject row : prodPoolDynColl) {
            if (protocolID.equals(row.getString("protocol.id"))) {
                if ( 0L != row.getLong("orgname")) {
                    srcOrgIds.add(row.getLong("orgname"));
                }
                srcEffectdate = row.getDate("protocol.effectdate");
                srcInvaliddate = row.getDate("protocol.invaliddate");
            }
        }
        for (DynamicObject row : prodPoolDynColl) {
            // Without a source period no overlap can be judged, so no row is checked;
            // getProtocolMap then also returns empty and the result is false.
            if (null == srcEffectdate || null == srcInvaliddate) {
                break;
            }
            if (!protocolID.equals(row.getString("protocol.id"))) {
                Date tarEffectdate = row.getDate("protocol.effectdate");
                Date tarInvaliddate = row.getDate("protocol.invaliddate");
                long orgId = row.getLong("orgname");
                // Two periods overlap unless one ends strictly before the other starts. Shared
                // boundary days count as a conflict: a source of days 1–10 and a target of days
                // 10–20 overlap. A target without both dates cannot be judged and does not conflict.
                if (null == tarEffectdate || null == tarInvaliddate || tarEffectdate.after(srcInvaliddate)
                        || tarInvaliddate.before(srcEffectdate)) {
                    // 不存在时间冲突，该协议组织可以使用
                } else if (!srcOrgIds.contains(orgId)
                        && !(Boolean.parseBoolean(protocolIsGoodVisible) && 0L != orgId)) {
                    // 不存在组织冲突且组织不是全集团共享，该协议商品可以使用
                } else {
                    // 存在冲突，不可使用
                    conflictOrgIds.add(orgId);
                    isExistConflict=true;
                }
            }
        }

        log.info("conflictOrgIds="+ SerializationUtils.toJsonString(conflictOrgIds));

        //继续查询预约
        Set<Long> protocolOrgIds=getProtocolMap(Long.parseLong(goodsId),srcEffectdate,srcInvaliddate);
        //预约有可能有数据
        if (protocolOrgIds.size()>0) {
            log.info("protocolOrgIds="+ SerializationUtils.toJsonString(protocolOrgIds));
            conflictOrgIds.addAll(protocolOrgIds);
            isExistConflict=true;
        }

        return isExistConflict;
    }


    /**
     * 处理跨预约组织问题
     */
    private Set<Long> getProtocolMap(Long goodsId,Date srcEffectdate,Date srcInvaliddate){

        Set<Long> orgIdSet=new HashSet<Long>(1024);
        //如果当前组织生效日期和失效日期为空  直接返回
        if(null ==srcEffectdate || null==srcInvaliddate) return orgIdSet;
        QFilter filter = new QFilter("entryentity.goods.id", "=", goodsId);
        QFilter statusFilter = new QFilter("cfmstatus", "=", "A");
        filter.and(statusFilter);
        filter.and(new QFilter("biztype", "=", "1"));
        filter.and(new QFilter("protocolid.id", "!=", 0L));
        String prodSelectors="id,entryentity.goods.id,protocolid.id,billno,protocolid.effectdate,protocolid.invaliddate";
        DynamicObjectCollection prodDynColl= QueryServiceHelper.query("ent_prodrequest", prodSelectors, new QFilter[]{filter});
        Set<Long> protocolIDSet=new HashSet<Long>(1024);
        for (DynamicObject row:prodDynColl) {
            Date tarEffectdate = row.getDate("protocolid.effectdate");
            Date tarInvaliddate = row.getDate("protocolid.invaliddate");
            if (null == tarEffectdate || null == tarInvaliddate || tarEffectdate.after(srcInvaliddate)
                    || tarInvaliddate.before(srcEffectdate)) {
                // 不存在时间冲突，该协议组织可以使用
                continue;
            }
            protocolIDSet.add(row.getLong("protocolid.id"));
        }
        // 如果组织加入的协议在预约单存在且时间与当前协议时间有冲突，继续查询，计算组织id加入正式的组织id集合
        if (protocolIDSet.size()>0) {
            QFilter proFilter = new QFilter("id", "in", protocolIDSet);
            prodSelectors="id,entryentity.orgname";
            // One row comes back per protocol entry, so each organization id of each matched
            // protocol is collected.
            DynamicObjectCollection  protocolCol= QueryServiceHelper.query("pmm_protocol", prodSelectors, new QFilter[]{proFilter});
            for (DynamicObject row:protocolCol) {
                orgIdSet.add(row.getLong("entryentity.orgname"));
            }
        }
        return orgIdSet;
    }


    /**
     * 初始化数据
     * @param prodPoolIds
     */
    private void initData(List<Long> prodPoolIds) {
        // Only the first pool id is loaded; with several pools selected, the form starts from that
        // pool's organizations and visibility.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection prodPoolDynColl = QueryServiceHelper.query("pmm_prodpool",
                "id,goods.id,protocol.id protocol,isgoodvisible,entryentity.orgname.id orgname",
                new QFilter[] { new QFilter("id", "=", prodPoolIds.get(0)) });
        DynamicObject prodPoolDyn = prodPoolDynColl.get(0);
        String goodsId = prodPoolDyn.getString("goods.id");
        String protocolID = prodPoolDyn.getString("protocol");
        this.getPageCache().put("protocolID", protocolID);
        this.getPageCache().put("goodsId", goodsId);
        // 设置全集团可见
        String prodPoolIsGoodVisible = prodPoolDyn.getString("isgoodvisible");
        this.getModel().setValue("isgoodvisible", prodPoolIsGoodVisible);
        TableValueSetter ts = new TableValueSetter(new String[] {});
        // 一个页面只选一条
        for (int row = 0; row < prodPoolDynColl.size(); row++) {
            DynamicObject dynamicObject = prodPoolDynColl.get(row);
            long orgId = dynamicObject.getLong("orgname");
            if (orgId != 0L) {
                ts.set("orgname_id", orgId, row);
            }
        }
        // Wrapping the batch creation in beginInit/endInit treats the rows as initial data rather
        // than user edits; updateView then redraws the grid.
        this.getModel().beginInit();
        model.batchCreateNewEntryRow("entryentity", ts);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String protocolID = this.getPageCache().get("protocolID");
        // A missing or "0" protocol id means no protocol, so no protocol data is cached and the F7
        // filter falls back to excluding chosen entries.
        if (protocolID == null || protocolID.equals("0")) {
            return;
        }
        DynamicObjectCollection protocolDynCollection = QueryServiceHelper.query("pmm_protocol",
                "id,isgoodvisible,entryentity.orgname.id orgname",
                new QFilter[] { new QFilter("id", "=", Long.valueOf(protocolID)) });
        if (protocolDynCollection.isEmpty()) {
            return;
        }
        boolean protocolIsGoodVisible = protocolDynCollection.get(0).getBoolean("isgoodvisible");
        this.getPageCache().put("protocolIsGoodVisible", String.valueOf(protocolIsGoodVisible));
        // A protocol that is not group-visible locks the visibility checkbox and limits selectable
        // organizations to the protocol's own; a visible one leaves "protocolOrgIDSet" uncached.
        if (!protocolIsGoodVisible) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "isgoodvisible" });
            Set<Long> protocolOrgIDSet = new HashSet<>(protocolDynCollection.size());
            for (DynamicObject dynamicObject : protocolDynCollection) {
                protocolOrgIDSet.add(dynamicObject.getLong("orgname"));
            }
            this.getPageCache().put("protocolOrgIDSet", SerializationUtils.toJsonString(protocolOrgIDSet));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if ("orgname".equals(property.getName())) {
            DynamicObject dynamicObject = this.getModel().getDataEntity(true);
            // 可选择组织时查询过滤掉已选组织
            String protocolOrgIDSetJson = this.getPageCache().get("protocolOrgIDSet");
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            QFilter qFilter = null;
            // 有传协议，以协议为基础过滤组织数据
            if (StringUtils.isNotBlank(protocolOrgIDSetJson)) {
                // JSON numbers come back as Integer when small and Long when large, e.g. 5 as
                // Integer and 9000000000 as Long; both are widened, and other types are dropped.
                Set protocolOrgIDSet = SerializationUtils.fromJsonString(protocolOrgIDSetJson, Set.class);
                List<Long> protocolOrgIDSetLong = new ArrayList<Long>(protocolOrgIDSet.size());
                for (Object protocolOrgID : protocolOrgIDSet) {
                    if(protocolOrgID instanceof Long){
                        protocolOrgIDSetLong.add((Long) protocolOrgID);
                    }
                    else if(protocolOrgID instanceof Integer){
                        protocolOrgIDSetLong.add(Long.valueOf((Integer) protocolOrgID));
                    }
                }
                // Organizations already on the form are removed so the same organization cannot be
                // picked twice.
                for (DynamicObject entry : entryEntity) {
                    protocolOrgIDSetLong.remove(Long.valueOf(entry.getLong("orgname_id")));
                }
                qFilter = new QFilter("id", "in", protocolOrgIDSetLong);
            }
            // 无协议，以分录数据为基础过滤组织
            else {
                List<Long> orgFilterIdList = new ArrayList<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    orgFilterIdList.add(entry.getLong("orgname_id"));
                }
                qFilter = new QFilter("id", "not in", orgFilterIdList);
            }
            Set<Long> conflictOrgIds=new HashSet<Long>(1024);
            //计算冲突的orgid
            checkConflictOrgIds(conflictOrgIds);
            //加到改qFilter里面去
            if(conflictOrgIds.size()>0){
                // Conflicting organizations are excluded in every case, with or without a
                // protocol.
                qFilter.and("id", "not in", conflictOrgIds);
            }

            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 值改变事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("isgoodvisible".equals(name)) {
            // 改为可见时，判断冲突，移除未点确定时的组织分录数据
            if((Boolean)e.getChangeSet()[0].getNewValue()){
                Set<Long> conflictOrgIds=new HashSet<Long>(1024);
                boolean isExistConflict= checkConflictOrgIds(conflictOrgIds);
                // A conflict blocks the change only when a protocol id is cached; otherwise the
                // entries are cleared, because group-wide visibility needs no organization list.
                if(isExistConflict && null != this.getPageCache().get("protocolID")){
                    this.getView().showErrorNotification(ResManager.loadKDString("该生效期间，商品已关联多个组织隔离的协议，不支持将可售组织改为全集团共享。",
                            "PmmOrgScopeSettingEdit_2",
                            "scm-pmm-formplugin", new Object[0]));
                    //回滚数据
                    this.getModel().setValue("isgoodvisible", Boolean.valueOf(false));
                }
                else{
                    //勾选全集团共享时清空组织分录数据
                    this.getModel().deleteEntryData("entryentity");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "confirm":
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                //获取父页面设置的参数
                if(customParams.get("prodPoolIds") != null){
                    List<Long> prodPoolIds = (List<Long>) customParams.get("prodPoolIds");
                    // Runs only after the confirm operation has finished; without "prodPoolIds"
                    // nothing is saved.
                    updateProdPoolOrgSaleSetting(prodPoolIds);
                }
                break;
            default:
                break;
        }
    }

    private void updateProdPoolOrgSaleSetting(List<Long> prodPoolIds) {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity =
                dynamicObject.getDynamicObjectCollection("entryentity");
        // 移除空的行
        this.clearNoDataRow(entryEntity);
        DynamicObject[] prodPoolDynArray = BusinessDataServiceHelper.load("pmm_prodpool",
                "id,salestatus,isgoodvisible,entryentity.orgname,mallstatus,protocol,goods", new QFilter[] { new QFilter("id", "in", prodPoolIds) });
        Boolean isGoodVisible = (Boolean)this.getModel().getValue("isgoodvisible");
        for(DynamicObject prodPoolDyn : prodPoolDynArray){
            prodPoolDyn.set("isgoodvisible", isGoodVisible);
            DynamicObjectCollection dynamicObjectCollection = prodPoolDyn.getDynamicObjectCollection("entryentity");
            // Each pool's organization entries are replaced, not merged, so every selected pool
            // ends with the same list as the form.
            dynamicObjectCollection.clear();
            for(DynamicObject entry : entryEntity){
                DynamicObject prodPoolEntry = dynamicObjectCollection.addNew();
                prodPoolEntry.set("orgname_id", entry.getLong("orgname_id"));
            }
        }
        OperateOption option = OperateOption.create();
        // These option values are passed to the "sold" operation, which then saves and processes
        // the pools.
        option.setVariableValue("isStrict",String.valueOf(false));
        option.setVariableValue("ishasright",String.valueOf(true));
        OperationServiceHelper.executeOperate("sold", "pmm_prodpool",
                prodPoolDynArray, option);
    }

    private void clearNoDataRow(DynamicObjectCollection entryEntity) {
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        DynamicObject row = null;
        Object obj = null;
        while (iterator.hasNext()) {
            row = iterator.next();
            obj = row.get("orgname");
            // Rows whose organization field is null or blank are dropped, using the iterator so
            // removal during the loop is allowed.
            if (StringUtils.isBlank(obj)) {
                iterator.remove();
            }
        }
    }
}
