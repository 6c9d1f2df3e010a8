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
        List<String> filedKeys = e.getFieldKeys();
        filedKeys.add("cfmstatus");
        filedKeys.add("prod");
        filedKeys.add("prod.number");
        filedKeys.add("price");
        filedKeys.add("taxprice");
        filedKeys.add("unit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProdChangeManageSubmitValidator());
    }
}
