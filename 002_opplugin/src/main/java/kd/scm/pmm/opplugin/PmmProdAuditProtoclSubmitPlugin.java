/*
 * Configures the submit operation for a product report bill. It attaches four validators that
 * check basic data, the linked protocol, materials and duplicate reports, and it lists the header,
 * entry and sub-entry fields to load for the operation. The framework uses onPreparePropertys to
 * decide which fields are loaded and onAddValidators to register checks before the operation runs,
 * so any field a validator reads has to appear in the list below.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditSubmitValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

public class PmmProdAuditProtoclSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * Validators are registered in the order shown, after whatever the base class registers
     * through the super call.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //商品信息提报提交-基本数据校验
        e.addValidator(new PmmProdAuditSubmitValidator());
        //商品信息提报提交-协议校验
        e.addValidator(new PmmProdProtocolValidator());
        //商品信息提报提交-物料校验
        e.addValidator(new PmmMaterialValidator());
        //商品信息提报提交-重复提报校验
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
    }

    /**
     * Dotted keys reach into entry rows, sub-entry rows such as the quantity range in
     * subentryentity.qtyfrom and qtyto, and fields of referenced records such as the protocol's
     * number, name and status. Adding a key twice, as with biztype here, only repeats the request.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("protocolid");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity.class");
        e.getFieldKeys().add("entryentity.taxprice");
        e.getFieldKeys().add("entryentity.protocolentry");
        e.getFieldKeys().add("protocolid.billno");
        e.getFieldKeys().add("protocolid.name");
        e.getFieldKeys().add("protocolid.protocolstatus");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.goods.thumbnail");
        e.getFieldKeys().add("entryentity.priceeffectdate");
        e.getFieldKeys().add("entryentity.priceinvaliddate");
        e.getFieldKeys().add("subentryentity.qtyfrom");
        e.getFieldKeys().add("subentryentity.qtyto");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.pricetype");
        e.getFieldKeys().add("biztype");
    }
}
