/*
 * Audits price protocols. Before the transaction it sets each protocol's status from its source,
 * effective date and expiry date, and it sets the confirmation status from the issrm flag. After
 * the transaction it moves the party B mall supplier records that are not yet at mall status B to
 * status B with the current date. For each protocol whose supplier was among them, it builds a
 * supplier audit bill that carries the protocol's org. It saves those bills through the save
 * operation and saves the supplier changes only when that save succeeds; a failed save is logged
 * rather than thrown.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description 协议审核操作插件
 */
public class PmmProtocolAuditOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PmmProtocolAuditOp.class.getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("issrm");
        e.getFieldKeys().add("protocolstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("partyb");
        e.getFieldKeys().add("partyb.bizpartner");
        e.getFieldKeys().add("partyb.group");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("invaliddate");
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("prosource");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Date now = TimeServiceHelper.now();
        // Each protocol starts at status A and is then moved to B or C by the two checks below.
        for (DynamicObject obj : dataEntities) {
            //协议状态先置为 "A"
            obj.set("protocolstatus", "A");
            Date invaliddate = obj.getDate("invaliddate");
            Date effectdate = obj.getDate("effectdate");
            String prosource = obj.getString("prosource");
            // 非SRM协议：来源为2，或生效日期早于当前时间且失效日期为空或晚于当前时间时，协议状态改为B：生效
            if (!obj.getBoolean("issrm") && ("2".equals(prosource) ||
                    (effectdate.before(now) && (null == invaliddate ||
                            (null != invaliddate && DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate), "yyyy-MM-dd HH:mm:ss").after(now)))))) {
                obj.set("protocolstatus", "B");
            }
            //非SRM协议且来源不为2，失效日期<当前日期—>过期
            if (!obj.getBoolean("issrm") && !"2".equals(prosource) && null != invaliddate && DateUtil.string2date(DateUtil.getFormatEndDate(invaliddate), "yyyy-MM-dd HH:mm:ss").before(now)) {
                obj.set("protocolstatus", "C");
            }
            //确认状态
            if (obj.getBoolean("issrm")) {
                obj.set("confirmstatus", "B");
            } else {
                obj.set("confirmstatus", "A");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 记录协议对应的id和供应商id和申请组织
        Map<Long, Long> pro_supMap = new HashMap<>(1024);
        Map<Long, DynamicObject> pro_orgMap = new HashMap<>(1024);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> supplierIDs = new HashSet<>(1024);
        for (DynamicObject info : dataEntities) {
            if (null != info.getDynamicObject("partyb")) {
                supplierIDs.add(info.getDynamicObject("partyb").getLong("id"));
                pro_supMap.put(info.getLong("id"), info.getDynamicObject("partyb").getLong("id"));
            }
            pro_orgMap.put(info.getLong("id"), info.getDynamicObject("org"));
        }
        // The party B ids are used directly as bd_malsupplier ids. Suppliers already at mall
        // status B are excluded, so they get no new audit bill.
        QFilter qFilter = new QFilter("id", "in", supplierIDs);
        qFilter.and(new QFilter("mallstatus", "!=", "B"));
        String selector = "mallstatus,malldate,bizpartner,group";
        // bizpartner and group are selected because the audit bill copies them from the loaded
        // supplier.
        DynamicObject[] malsuppliers = BusinessDataServiceHelper.load("bd_malsupplier", selector, qFilter.toArray());
        Date currDate = TimeServiceHelper.now();
        Set<Long> mallstatusSup = new HashSet<Long>(1024);
        Map<Long, DynamicObject> supID_DynMap = new HashMap<>(1024);
        // These changes stay in memory and are saved only after the audit bills save successfully.
        for (DynamicObject sup : malsuppliers) {
            sup.set("mallstatus", "B");
            sup.set("malldate", currDate);
            mallstatusSup.add(sup.getLong("id"));
            supID_DynMap.put(sup.getLong("id"), sup);
        }
        List<DynamicObject> proauditCols = new ArrayList<>(1024);
        // Two protocols that share a supplier produce two audit bills for that supplier, each
        // carrying its own protocol's org.
        for (Map.Entry<Long, Long> supMap : pro_supMap.entrySet()) {
            Long supplierId = supMap.getValue();
            Long protocolID = supMap.getKey();
            if (!mallstatusSup.contains(supplierId)) {
                continue;
            }

            DynamicObject org = pro_orgMap.get(protocolID);
            DynamicObject supplier = supID_DynMap.get(supplierId);
            DynamicObject dynamicObject = setSuprequestData(supplier, org);
            proauditCols.add(dynamicObject);
        }
        //商品库提报审核单
        if (proauditCols.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            // The save runs with isStrict false and ishasright true. On failure the error details
            // are logged and the supplier status changes are never saved, while the protocol audit
            // itself stays committed.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pmm_supplieraudit", proauditCols.toArray(new DynamicObject[0]), option);
            if (!saveResult.isSuccess()) {
                String msg = ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo());
                log.error(msg);
            } else {
                if (malsuppliers.length > 0) {
                    SaveServiceHelper.save(malsuppliers);
                }
            }
        }
    }

    /**
     * Builds an unsaved pmm_supplieraudit object in memory. The supplier defaults are applied
     * first, and the protocol's org is set after them.
     */
    private DynamicObject setSuprequestData(DynamicObject supplier, DynamicObject org) {

        DynamicObject supplieraudit = ORM.create().newDynamicObject("pmm_supplieraudit");
        //设置默认值
        setSupDefaultValue(supplieraudit, supplier);
        supplieraudit.set("org", org);
        return supplieraudit;
    }

    //设置默认值
    private void setSupDefaultValue(DynamicObject model, DynamicObject supplier) {

        // The bill is created with biztype 1, origin 3, billstatus C, cfmstatus B and fixed reason
        // and suggestion texts loaded through ResManager. The bill date is read from the server
        // clock separately for each bill.
        model.set("supplier", supplier);
        //业务类型
        model.set("biztype", 1);
        model.set("bizpartner", supplier.get("bizpartner"));
        model.set("group", supplier.get("group"));
        model.set("billdate", TimeServiceHelper.now());
        model.set("reason", ResManager.loadKDString("协议生成", "PmmProtocolAuditOp_0", "scm-pmm-formplugin", new Object[0]));
        model.set("origin", "3");
        model.set("billstatus", "C");
        model.set("cfmstatus", "B");
        model.set("suggestion", ResManager.loadKDString("同意", "PmmProtocolAuditOp_1", "scm-pmm-formplugin", new Object[0]));
    }

}
