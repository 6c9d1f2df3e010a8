/*
 * Blocks unaudit of protocols that are referenced downstream or whose status does not allow it.
 * The batch's ids are looked up as protocolid in pmm_prodaudit and as protocol in pmm_prodpool,
 * and any id found in either is rejected. Each remaining protocol is checked against its
 * protocolstatus, prosource, confirmstatus and issrm flag. Every protocol gets at most one
 * message.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协议反审核校验器
 */
public class PmmProtocolUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The ids of the whole batch drive both reference queries; a protocol id found in either
        // result blocks unaudit.
        Set<Long> idSet = new HashSet<>(1024);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            idSet.add(dynamicObject.getLong("id"));
        }
        Set<Long> containIdSet = new HashSet<>(1024);
        QFilter qFilter = new QFilter("protocolid", "in", idSet);
        DynamicObjectCollection prodaudits = QueryServiceHelper.query("pmm_prodaudit",
                "protocolid,id", qFilter.toArray());
        for (DynamicObject info : prodaudits) {
            // The query may return protocolid as a plain Long or as a referenced object. Both
            // forms are turned into the same Long id.
            if (info.get("protocolid") instanceof Long) {
                containIdSet.add(Long.valueOf(String.valueOf(info.get("protocolid"))));
            } else {
                containIdSet.add(info.getDynamicObject("protocolid").getLong("id"));
            }
        }

        qFilter = new QFilter("protocol", "in", idSet);
        DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool",
                "protocol,id", qFilter.toArray());
        for (DynamicObject info : prodpools) {
            if (info.get("protocol") instanceof Long) {
                containIdSet.add(Long.valueOf(String.valueOf(info.get("protocol"))));
            } else {
                containIdSet.add(info.getDynamicObject("protocol").getLong("id"));
            }
        }
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A referenced protocol gets only this message; the status rules below apply only to
            // unreferenced ones.
            if (containIdSet.contains(dynamicObject.getLong("id"))) {
                String msg = ResManager.loadKDString("协议已被下游单据引用，不支持反审核操作", "PmmProtocolUnAuditValidator_0", "scm-pmm-opplugin", new Object[]{});
                addErrorMessage(extendedDataEntity, msg);
            } else {
                Boolean issrm = dynamicObject.getBoolean("issrm");
                String protocolstatus = dynamicObject.getString("protocolstatus");
                String confirmstatus = dynamicObject.getString("confirmstatus");
                String prosource = dynamicObject.getString("prosource");
                // The status checks run in order and the first match wins: first a terminated
                // protocolstatus D, then prosource 2 or 3 with protocolstatus C.
                if ("D".equals(protocolstatus)) {
                    String msg = ResManager.loadKDString("单据已终止，不允许反审核", "PmmProtocolUnAuditValidator_4", "scm-pmm-opplugin", new Object[]{});
                    addErrorMessage(extendedDataEntity, msg);
                } else if (("2".equals(prosource) || "3".equals(prosource))
                    && "C".equals(protocolstatus)) {
                    String msg = ResManager.loadKDString("协议来源单据已失效，不允许反审核", "PmmProtocolUnAuditValidator_3", "scm-pmm-opplugin", new Object[]{});
                    addErrorMessage(extendedDataEntity, msg);
                } else {
                    if (issrm) {
                        // When issrm is true, unaudit is allowed only for protocolstatus A with
                        // confirmstatus B, or for an empty protocolstatus with confirmstatus D.
                        // Any other pair is rejected.
                        if (("A".equals(protocolstatus) && "B".equals(confirmstatus))
                            || ("".equals(protocolstatus) && "D".equals(confirmstatus))) {
                            continue;
                        }
                        String msg = ResManager.loadKDString("仅支持对已审核且未确认的协议执行反审核操作", "PmmProtocolUnAuditValidator_1", "scm-pmm-opplugin", new Object[]{});
                        addErrorMessage(extendedDataEntity, msg);
                    } else {
                        // When issrm is false, only confirmstatus A passes, whatever the
                        // protocolstatus.
                        if ("A".equals(confirmstatus)) {
                            continue;
                        }
                        String msg = ResManager.loadKDString("仅支持对已审核未生效的协议进行反审核", "PmmProtocolUnAuditValidator_2", "scm-pmm-opplugin", new Object[]{});
                        addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
        }
    }
}
