/*
 * Tests syncProdMaterialMapping. It stores each goods-to-material pair, returns what it stored,
 * replaces the material of a goods that is synced again, and gives an empty result for null or
 * empty input. The stored rows are read back directly from pmm_prodmatmapping.
 */
package kd.scm.pmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

class PmmMatMappingServiceImplTest {
    private final IPmmMatMappingService service = new PmmMatMappingServiceImpl();

    @BeforeEach
    void clearStore() {
        // Each test counts every mapping row, so it must start from an empty store.
        Store.clear();
    }

    private static Map<Long, Long> stored() {
        Map<Long, Long> stored = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_prodmatmapping", "goods,material", null)) {
            // put returns the previous material, so a second row for the same goods fails this
            // assertion.
            assertEquals(null, stored.put(row.getLong("goods"), row.getLong("material")), "one mapping per goods");
        }
        return stored;
    }

    @Test
    void storesEachPairAndANewMaterialReplacesTheOld() {
        Map<Long, Long> pairs = new HashMap<>();
        pairs.put(1L, 10L);
        pairs.put(2L, 20L);
        assertEquals(pairs, service.syncProdMaterialMapping(pairs));
        // The second call returns only the pair it was given. After it, goods 2 maps to 21 and
        // goods 1 keeps 10.
        assertEquals(Collections.singletonMap(2L, 21L), service.syncProdMaterialMapping(Collections.singletonMap(2L, 21L)));
        pairs.put(2L, 21L);
        assertEquals(pairs, stored());
    }

    @Test
    void nullOrEmptyInputReturnsEmptyAndStoresNothing() {
        // Both null and an empty map must give an empty result without writing a row.
        assertTrue(service.syncProdMaterialMapping(null).isEmpty());
        assertTrue(service.syncProdMaterialMapping(new HashMap<>()).isEmpty());
        assertTrue(stored().isEmpty());
    }
}
