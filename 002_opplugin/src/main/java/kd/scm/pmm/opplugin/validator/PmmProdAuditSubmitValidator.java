/*
 * Checks each row of a goods listing request, then the bill's protocol, before submit. One error
 * is added per failed check rather than stopping at the first, so one bad row can yield several
 * messages. Row messages carry the row's seq, and the protocol message comes after all row
 * messages.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 商品信息提报提交-基本数据校验
 */
public class PmmProdAuditSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            for (DynamicObject row : dynamicObject.getDynamicObjectCollection("entryentity")) {
                // seq is the row number shown to users in each message for this row.
                int seq = row.getInt("seq");
                if (null == row.getDynamicObject("goods")) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：商品不能为空。", "PmmProdAuditSubmitValidator_0", "scm-pmm-opplugin", seq));
                }
                if (null == row.getDynamicObject("class")) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：商品类别不能为空。", "PmmProdAuditSubmitValidator_1", "scm-pmm-opplugin", seq));
                }
                BigDecimal taxprice = row.getBigDecimal("taxprice");
                // A missing price and a zero or negative one share the same error.
                if (null == taxprice || taxprice.compareTo(BigDecimal.ZERO) <= 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：含税单价必须大于0。", "PmmProdAuditSubmitValidator_2", "scm-pmm-opplugin", seq));
                }
                Date priceeffectdate = row.getDate("priceeffectdate");
                Date priceinvaliddate = row.getDate("priceinvaliddate");
                // Compared only when both dates are present; equal dates pass because after is
                // strict.
                if (null != priceeffectdate && null != priceinvaliddate && priceeffectdate.after(priceinvaliddate)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：价格生效日期不能晚于价格失效日期。", "PmmProdAuditSubmitValidator_3", "scm-pmm-opplugin", seq));
                }
                // One message per tiered sub row whose start exceeds its end, each naming the
                // parent row, so two bad sub rows give two identical messages.
                for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                    if (subRow.getBigDecimal("qtyfrom").compareTo(subRow.getBigDecimal("qtyto")) > 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("第{0}行：数量起不能大于数量至。", "PmmProdAuditSubmitValidator_4", "scm-pmm-opplugin", seq));
                    }
                }
            }
            // 协议须为审核中或已生效
            DynamicObject protocol = dynamicObject.getDynamicObject("protocolid");
            // A bill without a protocol passes; otherwise only status A or B is accepted, and C,
            // for example, is refused with the protocol's number.
            if (null != protocol && !"A".equals(protocol.getString("protocolstatus")) && !"B".equals(protocol.getString("protocolstatus"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("协议{0}不是有效状态，不能提交。", "PmmProdAuditSubmitValidator_5", "scm-pmm-opplugin", protocol.getString("billno")));
            }
        }
    }
}
