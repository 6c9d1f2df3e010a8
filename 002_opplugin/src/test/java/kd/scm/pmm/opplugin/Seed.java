/*
 * Small builders that the operation tests chain together. Field values are passed as alternating
 * name and value arguments, records are saved through the save helper, and `run` hands an
 * operation only the ids of the bills, as the platform does.
 */
package kd.scm.pmm.opplugin;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/** Seeds records for the operation tests and runs operations on them by id, as the platform does. */
final class Seed {
    static DynamicObject obj(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // Reads pairs, so an odd number of arguments throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    static DynamicObject row(DynamicObject obj, String entry, Object... fieldValues) {
        set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
        return obj;
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject stored(DynamicObject obj) {
        // Looks the record up again by entity name and primary key, so it gives the stored state,
        // or null after a delete.
        return Store.find(obj.getDynamicObjectType().getName(), obj.getPkValue());
    }

    static OperationResult run(String operation, DynamicObject... bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        // Takes the entity name from the first bill, so every bill must be of that entity, and an
        // empty call throws.
        return OperationServiceHelper.executeOperate(operation, bills[0].getDynamicObjectType().getName(), ids, OperateOption.create());
    }

    static String messages(OperationResult result) {
        return ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
    }

    static Date day(int days) {
        // The long literal keeps the product from overflowing: 30 days is 2,592,000,000 ms, which
        // is above the int maximum of 2,147,483,647.
        return new Date(System.currentTimeMillis() + days * 86_400_000L);
    }
}
