// Stand-in for the kd.bos platform: values for entry rows to be created in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
	}

	public void set(String field, Object value, int row) {
		while (rows.size() <= row) {
			rows.add(new HashMap<>());
		}
		rows.get(row).put(field, value);
	}

	public int getCount() {
		return rows.size();
	}

	public Map<String, Object> getRow(int row) {
		return rows.get(row);
	}
}
