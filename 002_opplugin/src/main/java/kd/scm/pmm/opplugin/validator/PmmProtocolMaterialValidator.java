/*
 * Reports duplicate material rows in each entity's entryentity1. Each row is keyed as material id,
 * underscore, material name, with id 0 when no material is set, and the keys are counted. A row
 * with a material also counts as a duplicate when a row without material carries the same name.
 * All names whose keys reach a count above 1 go into one comma-separated error message per entity.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PmmProtocolMaterialValidator extends AbstractValidator {

    @Override
    public void validate() {
        StringBuilder strBuilder = new StringBuilder();
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            // The map and set are rebuilt for each entity, so duplicates are detected only within
            // one entity's rows.
            Map<String, Integer> materialMap = new HashMap<>(1024);
            Set<String> noMaterialSet = new HashSet<>(1024);
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection("entryentity1");
            for (DynamicObject row : entryCols) {
                strBuilder.setLength(0);
                // A row without material uses id 0, so its key is "0_" followed by the typed name.
                Long materialID = 0L;
                String materialName = row.getString("materialname");
                if (null != row.getDynamicObject("material")) {
                    materialID = row.getDynamicObject("material").getLong("id");
                }
                strBuilder.append(materialID).append('_').append(materialName);
                String key = strBuilder.toString();
                if (materialID == 0) {
                    noMaterialSet.add(materialName);
                }
                int count = 0;
                if (materialMap.containsKey(key)) {
                    count = materialMap.get(key);
                }
                materialMap.put(key, ++count);
            }
            for (Map.Entry<String, Integer> map: materialMap.entrySet()) {
                String key = map.getKey();
                // Splitting at the first underscore keeps names that contain underscores intact,
                // because the id part has none.
                String[] strKey = key.split("_", 2);
                if ((Long.parseLong(strKey[0])) != 0) {
                    if(noMaterialSet.contains(strKey[1])) {
                        // Example: rows (5, Bolt) and (0, Bolt) start as "5_Bolt"=1 and
                        // "0_Bolt"=1. This step bumps "5_Bolt" to 2, so Bolt is reported, while
                        // "0_Bolt" stays at 1. Replacing an existing key's value does not change
                        // the map's structure, so the iteration can continue.
                        materialMap.put(key, (map.getValue() + 1));
                    }
                }
            }
            Set<String> nameSet = new HashSet<>(1024);
            for (DynamicObject row : entryCols) {
                strBuilder.setLength(0);
                Long materialID = 0L;
                if (null != row.getDynamicObject("material")) {
                    materialID = row.getDynamicObject("material").getLong("id");
                }
                String materialName = row.getString("materialname");
                strBuilder.append(materialID).append('_').append(materialName);
                String key = strBuilder.toString();
                int count = materialMap.get(key);
                if (count > 1) {
                    // The set keeps each duplicated key once, however many rows share it.
                    nameSet.add(key);
                }
            }
            strBuilder.setLength(0);
            for (String name : nameSet) {
                String[] names = name.split("_", 2);
                strBuilder.append(names[1]).append(',');
            }
            if (strBuilder.length() > 0) {
                // Drops the trailing comma before the names are placed in the message.
                String msg = strBuilder.substring(0, strBuilder.length() - 1);
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("这些商品重复录入，请修改：{0}", "PmmProtocolMaterialValidator_0", "scm-pmm-opplugin", new Object[]{msg}));
            }
        }
    }

}
