/*
 * Handles saving a product report bill. Before the transaction it resets each bill's confirmation
 * status, and it registers the protocol, material and duplicate-report validators that the submit
 * operation also uses, without the basic-data check. The keys listed in onPreparePropertys are the
 * fields loaded for those validators and for the status write.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

public class PmmProdAuditSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("protocolid");
        e.getFieldKeys().add("protocolid.billno");
        e.getFieldKeys().add("protocolid.name");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("biztype");
    }

    /**
     * Runs before the transaction, so the status written here is stored by the same save. Every
     * bill in the save returns to confirmation status E, whatever its value was before.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            //确认状态置为“E”
            info.set("cfmstatus", "E");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //商品信息提报保存-协议校验
        e.addValidator(new PmmProdProtocolValidator());
        //商品信息提报保存-物料校验
        e.addValidator(new PmmMaterialValidator());
        //商品信息提报保存-重复提报校验
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
    }

}
