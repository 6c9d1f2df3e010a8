/*
 * Puts product pool records on sale. Inside the transaction it works out each record's sale status
 * from its own visibility flag, its organisation entries and the linked protocol's visibility and
 * organisation rows, and it stamps the current time as the upload date on the linked product
 * records. After the transaction it runs the soldpublish operation on every record in the batch.
 * Only records whose mall status is unsold or sold get a new sale status. Protocol data is read
 * once, in bulk, into two maps keyed by protocol id, which getSaleStatus then reads.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;

public class PmmProdPoolSoldOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salestatus");
        fieldKeys.add("isgoodvisible");
        fieldKeys.add("entryentity.orgname");
        fieldKeys.add("protocol");
        fieldKeys.add("mallstatus");
        fieldKeys.add("goods");
    }

    /**
     * Works in two passes over the records: the first collects protocol ids and the second
     * computes statuses. The second pass runs after the protocol query because getSaleStatus needs
     * both maps filled.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] dynamicObjects = e.getDataEntities();

        // Each protocol id is seeded with false, so an id the query does not return still has an
        // entry. Protocols the query does return overwrite it with their real flag.
        Map<Long,Boolean> protocolIsGoodsVisibleMap = new HashMap<>(dynamicObjects.length);
        for(DynamicObject dynamicObject:dynamicObjects){
            String mallStatus = dynamicObject.getString("mallstatus");
            if((MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
             ||MallStatusEnum.SOLD.getVal().equals(mallStatus))
            &&dynamicObject.getDynamicObject("protocol")!=null){
                protocolIsGoodsVisibleMap.put(dynamicObject.getDynamicObject("protocol").getLong("id"),false);
            }
        }

        // Selecting the entry field entryentity.orgname yields one row per protocol organisation
        // entry. A protocol with three organisations therefore comes back as three rows with the
        // same id and isgoodvisible.
        DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol",
                "id,isgoodvisible,entryentity.orgname orgname",
                new QFilter[]{new QFilter("id", "in", protocolIsGoodsVisibleMap.keySet())});

        Map<Long,List<Long>> protocolsOrgListMap = new HashMap<>(protocols.size());
        for(DynamicObject protocol:protocols){
            protocolIsGoodsVisibleMap.put(protocol.getLong("id"),protocol.getBoolean("isgoodvisible"));
            // Rows for the same protocol append to one list, so the list length equals the number
            // of organisation rows for that protocol. getSaleStatus compares that count with the
            // record's own entry count.
            List<Long> orgList = protocolsOrgListMap.computeIfAbsent(protocol.getLong("id"), s -> new ArrayList<Long>(protocols.size()));
            orgList.add(protocol.getLong("orgname"));
        }


        Set<Long> prodIds = new HashSet<>(dynamicObjects.length);
        //通过协议的标记获取商品库时要同时更新商品信息的上传日期
        for(DynamicObject dynamicObject:dynamicObjects){
            String mallStatus = dynamicObject.getString("mallstatus");
            //当商城状态为未售/已售时才能设置上架销售状态
            if(MallStatusEnum.UNSOLD.getVal().equals(mallStatus)
            ||MallStatusEnum.SOLD.getVal().equals(mallStatus)){
                dynamicObject.set("salestatus",getSaleStatus(dynamicObject, protocolIsGoodsVisibleMap,protocolsOrgListMap));
                DynamicObject goods = dynamicObject.getDynamicObject("goods");
                if(goods!=null){
                    prodIds.add(goods.getLong("id"));
                }
            }
        }
        // A single timestamp is shared by every product updated in this run.
        Date now = TimeServiceHelper.now();
        QFilter qFilter = new QFilter("id","in",prodIds);
        // Only uploaddate is loaded, and the products are saved inside the same transaction as the
        // operation. An empty id set gives an empty array and nothing is written.
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage","uploaddate", qFilter.toArray());
        for(DynamicObject prod:prods){
            prod.set("uploaddate",now);
        }
        SaveServiceHelper.save(prods);

    }

    /**
     * Decision order: a visible record gives SALE; otherwise no entries gives UNSALE; otherwise no
     * protocol gives PARTSALE; otherwise a visible protocol gives PARTSALE; otherwise the entry
     * count decides. Example: a record with 2 organisation entries whose protocol is not visible
     * and has 3 organisation rows gives PARTSALE, and with 2 rows it gives SALE.
     */
    private String getSaleStatus(DynamicObject dynamicObject,Map<Long,Boolean> protocolIsGoodsVisibleMap,Map<Long,List<Long>> protocolsOrgListMap){
        boolean isGoodVisible = dynamicObject.getBoolean("isgoodvisible");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        long protocolID = dynamicObject.getDynamicObject("protocol")==null?0L:dynamicObject.getDynamicObject("protocol").getLong("id");

        String saleStatus;

        if(isGoodVisible){
           // 若商品库的isgoodvisible的值为true统一返回全部上架。
                saleStatus = SaleStatusEnum.SALE.getVal();
        }else if(entryEntity.isEmpty()){
           // 若isgoodvisible的值为false，且明细为空时，返回未上架。
                saleStatus = SaleStatusEnum.UNSALE.getVal();
        }else{
            // 若明细不为空且 isGoodVisible=false,且没有关联协议 部分上架
            if(protocolID==0L){
                saleStatus = SaleStatusEnum.PARTSALE.getVal();
            }else{
                Boolean protocolIsGoodVisible = protocolIsGoodsVisibleMap.get(protocolID);
                if(protocolIsGoodVisible){
                    // 若协议中查询出的对应协议的IsGoodVisible=true，则对应返回部分上架。
                    saleStatus = SaleStatusEnum.PARTSALE.getVal();
                }else {
                    // 明细的组织数与协议的商品可见组织数不一致时部分上架
                    //否则全部上架
                    List<Long> protocolOrgIDSet = protocolsOrgListMap.get(protocolID);
                    // Only the counts are compared. The organisation ids in the record's entries
                    // are not matched against the protocol's.
                    if(entryEntity.size() == protocolOrgIDSet.size()){
                        saleStatus = SaleStatusEnum.SALE.getVal();
                    }else{
                        saleStatus = SaleStatusEnum.PARTSALE.getVal();
                    }
                }
            }
        }
        return saleStatus;
    }

    /**
     * Runs after the transaction and passes every record of the operation to soldpublish,
     * including those whose mall status kept them from getting a sale status above. The options go
     * in as strings, and the result is handed to CommonUtil.check.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            prodPoolIds.add(dataEntity.getLong("id"));
        }
        //上架发布操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("soldpublish", "pmm_prodpool", prodPoolIds.toArray(), option));
    }
}
