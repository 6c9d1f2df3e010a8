/*
 * Pushes a product-info change bill for each record that passed validation, using the
 * pmm_prodchange_manage entity and code "2". It turns any failed push into a cancellation of the
 * whole operation.
 */
package kd.scm.pmm.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * 为每张有效单据生成商品信息变更单，生成失败时取消操作
 */
public class PmmProdInfoChangeCreateOp extends AbstractOperationServicePlugIn {

	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        // Only records that passed validation are handled, so records rejected earlier never get a
        // change bill.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 提报变更单
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            // The returned map carries a "succed" flag and a "message" text. The loop keeps
            // pushing the remaining records after a failure, and each failure overwrites the
            // cancel message, so the message shown belongs to the last record that failed.
            Map<String,Object> resultMap= MalProdInfoChangeUtil.pushProdChgBill(extendedDataEntity.getDataEntity(), "pmm_prodchange_manage", "2");
             Boolean pushResult = (Boolean) resultMap.get("succed");
			if(!pushResult)
            {
             e.setCancel(true);
             e.setCancelMessage(resultMap.get("message").toString());
             }
        }

    }
}
