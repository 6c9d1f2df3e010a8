/*
 * Submit operation for goods information change bills. It asks for the confirmation status, the
 * goods with its number, the price, tax price and unit to be loaded, then registers
 * PmmProdChangeManageSubmitValidator to check each bill; a field the validator reads must be
 * listed here to be loaded.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdChangeManageSubmitValidator;

/**
 * 商品信息变更单提交
 */
public class PmmProdChangeManageSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cfmstatus");
        fieldKeys.add("prod");
        fieldKeys.add("prod.number");
        fieldKeys.add("price");
        fieldKeys.add("taxprice");
        fieldKeys.add("unit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProdChangeManageSubmitValidator());
    }
}
