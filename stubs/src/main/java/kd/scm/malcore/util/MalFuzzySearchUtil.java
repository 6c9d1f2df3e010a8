// Small replacement for kd.scm.malcore: fuzzy search results without repeated numbers.
package kd.scm.malcore.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MalFuzzySearchUtil {
	/** Drops each entry whose number an earlier entry has. */
	public static void queryDataDuplicatesRemoveByNumber(List<Object> queryData) {
		Set<Object> numbers = new HashSet<>();
		for (Iterator<Object> it = queryData.iterator(); it.hasNext();) {
			if (!numbers.add(((Map<?, ?>) it.next()).get("number"))) {
				it.remove();
			}
		}
	}
}
