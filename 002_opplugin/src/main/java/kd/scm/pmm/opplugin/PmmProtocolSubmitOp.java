/*
 * Submit operation for protocols: loads the bill number, purchase mode, supplier, both dates, the
 * orgs of the org rows and the materials and names of the material rows. It then registers three
 * validators, for the org rows, the material rows and overlapping protocols, in that order.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProtocolMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolOrgEntryValidator;
import kd.scm.pmm.opplugin.validator.PmmProtocolUniqueValidator;

/**
 * 协议提交：组织范围、物料重复及交叉协议校验
 */
public class PmmProtocolSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("purmode");
        fieldKeys.add("partyb");
        fieldKeys.add("effectdate");
        fieldKeys.add("invaliddate");
        // Entry fields are named as entry.field so their rows are loaded along with the header
        // fields.
        fieldKeys.add("entryentity.orgname");
        fieldKeys.add("entryentity1.material");
        fieldKeys.add("entryentity1.materialname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProtocolOrgEntryValidator());
        e.addValidator(new PmmProtocolMaterialValidator());
        e.addValidator(new PmmProtocolUniqueValidator());
    }
}
