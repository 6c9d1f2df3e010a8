/*
 * Sets up the info-change operation on product management records. It loads the status and mall
 * status, plus each protocol entry's protocol, product pool and that pool's mall status, and hands
 * the whole check to a single validator.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdManageInfoChangeValidator;

public class PmmProdManageInfoChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("mallstatus");
        fieldKeys.add("protocolentry.prodpool.mallstatus");
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("protocolentry.protocol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProdManageInfoChangeValidator());
    }
}
