// Stand-in for the kd.bos platform: an entity's or entry's fields, as metadata.json declares them.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {
	private static final Set<String> PLAIN = new HashSet<>(Arrays.asList("text", "int", "long", "decimal", "boolean", "date"));

	private final String name;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
	/** The entity whose records this one reads and writes: itself, or the entity it is a view of. */
	private String storage;
	/** For a view over entry rows: the entry of the storage entity whose rows it reads. */
	private String storageEntry;

	public DynamicObjectType(String name) {
		this.name = name;
		this.storage = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public Map<String, DynamicObjectType> getEntries() {
		return entries;
	}

	public String getStorage() {
		return storage;
	}

	public String getStorageEntry() {
		return storageEntry;
	}

	public void setStorage(String storage, String storageEntry) {
		this.storage = storage;
		this.storageEntry = storageEntry;
	}

	/** The field's type: a plain type, or the entity name of a reference; "long" for id, null if unknown. */
	public String getFieldType(String field) {
		return "id".equals(field) ? "long" : fields.get(field);
	}

	public boolean isRef(String field) {
		String type = getFieldType(field);
		return type != null && !PLAIN.contains(type);
	}

	/** The entry that declares this field, searched through nested entries, or null. */
	public DynamicObjectType findEntryOf(String field) {
		for (DynamicObjectType entry : entries.values()) {
			if (entry.fields.containsKey(field) || entry.entries.containsKey(field)) {
				return entry;
			}
			DynamicObjectType inner = entry.findEntryOf(field);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The value a field has before anything is set, as the platform's database gives it. */
	public static Object defaultOf(String type) {
		if (type == null) {
			return null;
		}
		switch (type) {
		case "text":
			return "";
		case "decimal":
			return BigDecimal.ZERO;
		case "int":
			return 0;
		case "long":
			return 0L;
		case "boolean":
			return Boolean.FALSE;
		default:
			return null;
		}
	}

	/** Converts a value for a field of this type; a reference keeps an object or becomes an id. */
	public static Object convert(String type, Object value) {
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty() && !"text".equals(type))) {
			return "text".equals(type) ? null : defaultOf(type);
		}
		switch (type) {
		case "text":
			return String.valueOf(value);
		case "decimal":
			return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value).trim());
		case "int":
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
		case "long":
			return toLong(value);
		case "boolean":
			return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value) || Boolean.parseBoolean(String.valueOf(value)));
		case "date":
			return value instanceof Date ? new Date(((Date) value).getTime()) : parseDate(String.valueOf(value));
		default:
			if (value instanceof DynamicObject) {
				return value;
			}
			long id = toLong(value);
			return id == 0L ? null : id;
		}
	}

	public static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof DynamicObject) {
			return toLong(((DynamicObject) value).getPkValue());
		}
		String text = String.valueOf(value).trim();
		return text.isEmpty() ? 0L : Long.parseLong(text);
	}

	public static Date parseDate(String text) {
		String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
