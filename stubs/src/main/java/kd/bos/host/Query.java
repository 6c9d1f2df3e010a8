// Stand-in for the kd.bos platform: reads stored records as the database's joins would, one flat row per entry row.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** The rows of the entity that pass the filters, flat and keyed by each selector's text or alias. */
	public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (String selector : selectors.split(",")) {
			String[] parts = selector.trim().split("\\s+");
			paths.add(parts[0]);
			keys.add(parts[parts.length - 1]);
		}
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Object[] match : matches(entity, paths, filters)) {
			DynamicObject row = new DynamicObject(null);
			for (int i = 0; i < paths.size(); i++) {
				row.set(keys.get(i), resolve((DynamicObject) match[0], cast(match[1]), paths.get(i)));
			}
			result.add(row);
		}
		return result;
	}

	/** The whole stored records with at least one flat row that passes the filters. */
	public static List<DynamicObject> load(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object[] match : matches(entity, new ArrayList<>(), filters)) {
			if (!result.contains(match[0])) {
				result.add((DynamicObject) match[0]);
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, DynamicObject> cast(Object rows) {
		return (Map<String, DynamicObject>) rows;
	}

	/** Pairs of a record and its entry rows (entry name to row, null for an entry without rows) that pass. */
	private static List<Object[]> matches(String entity, List<String> paths, QFilter[] filters) {
		DynamicObjectType type = Metadata.type(entity);
		List<String> all = new ArrayList<>(paths);
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					all.addAll(filter.properties());
				}
			}
		}
		Set<String> entries = new LinkedHashSet<>();
		for (String path : all) {
			String head = path.split("\\.")[0];
			if (type.getEntries().containsKey(head)) {
				entries.add(head);
			}
		}
		List<Object[]> result = new ArrayList<>();
		for (DynamicObject record : Store.all(entity)) {
			List<Map<String, DynamicObject>> combos = new ArrayList<>();
			combos.add(new HashMap<>());
			for (String entry : entries) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
				for (Map<String, DynamicObject> combo : combos) {
					for (int i = 0; i < Math.max(1, rows.size()); i++) {
						Map<String, DynamicObject> more = new HashMap<>(combo);
						more.put(entry, rows.isEmpty() ? null : rows.get(i));
						next.add(more);
					}
				}
				combos = next;
			}
			for (Map<String, DynamicObject> combo : combos) {
				boolean pass = true;
				if (filters != null) {
					for (QFilter filter : filters) {
						pass &= filter == null || filter.test(path -> resolve(record, combo, path));
					}
				}
				if (pass) {
					result.add(new Object[] { record, combo });
				}
			}
		}
		return result;
	}

	/** A path's value on one flat row: references as ids, a path through an empty reference as its field's default. */
	private static Object resolve(DynamicObject record, Map<String, DynamicObject> rows, String path) {
		String[] segs = path.split("\\.");
		int i = 0;
		DynamicObject cur = record;
		DynamicObjectType type = record.getDynamicObjectType();
		if (rows.containsKey(segs[0])) {
			cur = rows.get(segs[0]);
			type = type.getEntries().get(segs[0]);
			i = 1;
		}
		for (; i < segs.length; i++) {
			String seg = segs[i];
			String fieldType = type == null ? null : type.getFieldType(seg.endsWith("_id") ? "id" : seg);
			if (i == segs.length - 1) {
				if (cur == null) {
					return fieldType == null || type.isRef(seg) ? (Object) 0L : DynamicObjectType.defaultOf(fieldType);
				}
				return type.isRef(seg) ? (Object) cur.getLong(seg + "_id") : cur.get(seg);
			}
			cur = cur == null ? null : cur.getDynamicObject(seg);
			type = fieldType == null ? null : Metadata.type(fieldType);
		}
		return cur;
	}
}
