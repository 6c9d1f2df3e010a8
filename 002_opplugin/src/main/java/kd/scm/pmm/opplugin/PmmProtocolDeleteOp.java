/*
 * After protocols are deleted, clears the continueprobillno reference on every protocol with
 * billstatus C that pointed at one of them, then saves those protocols. The filter compares that
 * field with the deleted protocols' ids, so it references protocols by id.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 协议删除操作插件
 */
public class PmmProtocolDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * These fields are loaded for the deleted records, but the step after the transaction reads
     * only their ids.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("effectdate");
        e.getFieldKeys().add("invaliddate");
        e.getFieldKeys().add("continueprobillno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the delete transaction, so the cleanup is saved separately from the delete.
        super.afterExecuteOperationTransaction(e);
        // 被删除的协议id
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> proIDSet = new HashSet<>(1024);
        for (DynamicObject dynamicObject : dataEntities) {
            proIDSet.add(dynamicObject.getLong("id"));
        }
        //清除已审核协议中引用被删除协议的续签单号
        if (proIDSet.size() > 0) {
            // Only protocols with billstatus C are cleared. References held by protocols in any
            // other status are left in place.
            QFilter qFilter = new QFilter("continueprobillno", "in",proIDSet);
            qFilter.and(new QFilter("billstatus", "=", "C"));
            // billno, effectdate and invaliddate are loaded with the referencing protocols, but
            // only continueprobillno is changed before the save.
            DynamicObject[] priceprotocols = BusinessDataServiceHelper.load("pmm_protocol","billno,effectdate,invaliddate,continueprobillno", qFilter.toArray());

            for (DynamicObject dyn : priceprotocols) {
                dyn.set("continueprobillno", null);
            }
            // The save is skipped when no protocol with billstatus C references the deleted
            // protocols.
            if(priceprotocols.length>0)
            {
                SaveServiceHelper.save(priceprotocols);
            }
        }
    }
}
