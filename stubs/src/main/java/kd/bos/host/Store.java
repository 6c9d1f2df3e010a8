// Stand-in for the kd.bos platform: the database, in memory, one table of records per entity, keyed by id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
	private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);

	private Store() {
	}

	public static long newId() {
		return IDS.incrementAndGet();
	}

	private static Map<Long, DynamicObject> table(String storage) {
		return TABLES.computeIfAbsent(storage, k -> new LinkedHashMap<>());
	}

	/** Gives the object and its entry rows ids where they have none. */
	public static void assignIds(DynamicObject obj) {
		if (obj.getLong("id") == 0L) {
			obj.set("id", newId());
		}
		for (String entry : obj.getDynamicObjectType().getEntries().keySet()) {
			for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
				assignIds(row);
			}
		}
	}

	public static synchronized void save(DynamicObject obj) {
		assignIds(obj);
		String storage = obj.getDynamicObjectType().getStorage();
		DynamicObject record = obj.copy(Metadata.type(storage));
		// An entry that is a view of another entity's records is not stored with the bill.
		for (DynamicObjectType entry : record.getDynamicObjectType().getEntries().values()) {
			if (!entry.getName().equals(entry.getStorage())) {
				record.getDynamicObjectCollection(entry.getName()).clear();
			}
		}
		table(storage).put(obj.getLong("id"), record);
	}

	public static synchronized void delete(String entity, Object id) {
		table(Metadata.type(entity).getStorage()).remove(DynamicObjectType.toLong(id));
	}

	/** A copy of the stored record, or null. */
	public static synchronized DynamicObject find(String entity, Object id) {
		long key = DynamicObjectType.toLong(id);
		DynamicObjectType type = Metadata.type(entity);
		if (type.getStorageEntry() == null) {
			DynamicObject record = table(type.getStorage()).get(key);
			return record == null ? null : record.copy(type);
		}
		for (DynamicObject record : all(entity)) {
			if (record.getLong("id") == key) {
				return record;
			}
		}
		return null;
	}

	/** Copies of every stored record of the entity; for a view over entry rows, of every such row. */
	public static synchronized List<DynamicObject> all(String entity) {
		DynamicObjectType type = Metadata.type(entity);
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject record : table(type.getStorage()).values()) {
			if (type.getStorageEntry() == null) {
				result.add(record.copy(type));
			} else {
				for (DynamicObject row : record.getDynamicObjectCollection(type.getStorageEntry())) {
					result.add(row.copy(type));
				}
			}
		}
		return result;
	}

	public static synchronized void clear() {
		TABLES.clear();
	}
}
