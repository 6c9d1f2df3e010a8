/*
 * Declares one service operation that takes and returns Long-to-Long maps.
 */
package kd.scm.pmm.service;

import java.util.Map;

public interface IPmmMatMappingService {
    Map<Long, Long> syncProdMaterialMapping(Map<Long, Long> prodMaterialIdMap);
}
