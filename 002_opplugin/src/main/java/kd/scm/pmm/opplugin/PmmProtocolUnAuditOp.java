/*
 * Unaudit operation for protocols: loads the collaboration flag, protocol status, confirmation
 * status and source of each bill, the fields then handed to PmmProtocolUnAuditValidator.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProtocolUnAuditValidator;

/**
 * 协议反审核
 */
public class PmmProtocolUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("issrm");
        fieldKeys.add("protocolstatus");
        fieldKeys.add("confirmstatus");
        fieldKeys.add("prosource");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmProtocolUnAuditValidator());
    }
}
