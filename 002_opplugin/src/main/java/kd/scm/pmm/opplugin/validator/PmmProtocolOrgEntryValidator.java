/*
 * Requires a non-empty entryentity whose rows all have an orgname, except for entities whose
 * purmode is "1". An empty entry yields one message; otherwise each row lacking an orgname yields
 * a message with its seq.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PmmProtocolOrgEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Entities with purmode "1" are exempt from both checks.
            if ("1".equals(dynamicObject.getString("purmode"))) {
                continue;
            }
            DynamicObjectCollection entryCOl = dynamicObject.getDynamicObjectCollection("entryentity");
            if (entryCOl.size() == 0) {
                String msg = ResManager.loadKDString("采购组织范围不能为空", "PmmProtocolSubmitValidator_1", "scm-pmm-opplugin", new Object[]{});
                addErrorMessage(extendedDataEntity, msg);
                // An empty entry gives one message and skips the per-row check.
                continue;
            }
            for (DynamicObject row : entryCOl) {
                if (null == row.getDynamicObject("orgname")) {
                    int seq = row.getInt("seq");
                    String msg = ResManager.loadKDString("适用组织范围第{0}行不能为空", "PmmProtocolSubmitValidator_4", "scm-pmm-opplugin", new Object[]{seq});
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }

    }

}
