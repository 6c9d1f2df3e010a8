// Stand-in for the kd.bos platform: a bill, basedata record, entry row or query row, over its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	DynamicObjectCollection owner;

	/** A typed object; a null type makes a query row, whose values are kept as given. */
	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getPkValue() {
		return get("id");
	}

	public Object get(String name) {
		if (type == null) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		if ("seq".equals(name) && owner != null) {
			return owner.indexOf(this) + 1;
		}
		if (name.endsWith("_id") && type.isRef(name.substring(0, name.length() - 3))) {
			return DynamicObjectType.toLong(values.get(name.substring(0, name.length() - 3)));
		}
		String fieldType = type.getFieldType(name);
		if (fieldType == null) {
			if (type.getEntries().containsKey(name)) {
				return getDynamicObjectCollection(name);
			}
			throw new IllegalArgumentException("No property " + name + " on " + type.getName());
		}
		Object value = values.containsKey(name) ? values.get(name) : DynamicObjectType.defaultOf(fieldType);
		if (value != null && type.isRef(name) && !(value instanceof DynamicObject)) {
			value = Store.find(fieldType, value);
			if (value != null) {
				values.put(name, value);
			}
		}
		return value;
	}

	public void set(String name, Object value) {
		if (type == null) {
			values.put(name, value);
			return;
		}
		if (name.endsWith("_id") && type.isRef(name.substring(0, name.length() - 3))) {
			name = name.substring(0, name.length() - 3);
			value = value == null ? null : (Object) DynamicObjectType.toLong(value);
		}
		String fieldType = type.getFieldType(name);
		if (fieldType == null && type.getEntries().containsKey(name)) {
			DynamicObjectCollection rows = getDynamicObjectCollection(name);
			if (rows != value) {
				rows.clear();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row);
				}
			}
			return;
		}
		if (fieldType == null) {
			throw new IllegalArgumentException("No property " + name + " on " + type.getName());
		}
		values.put(name, DynamicObjectType.convert(fieldType, value));
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
		if (rows == null) {
			if (type == null || !type.getEntries().containsKey(name)) {
				throw new IllegalArgumentException("No entry " + name + " on " + (type == null ? "row" : type.getName()));
			}
			rows = new DynamicObjectCollection(type.getEntries().get(name));
			values.put(name, rows);
		}
		return rows;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		return DynamicObjectType.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && (Boolean) DynamicObjectType.convert("boolean", value);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null ? null : (BigDecimal) DynamicObjectType.convert("decimal", value);
	}

	public Date getDate(String name) {
		Object value = get(name);
		return value == null ? null : (Date) DynamicObjectType.convert("date", value);
	}

	/** A copy of this object as the given type, references kept as ids and entries copied row by row. */
	public DynamicObject copy(DynamicObjectType asType) {
		DynamicObject copy = new DynamicObject(asType);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object value = e.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.copy(row.type));
				}
			} else if (value instanceof DynamicObject) {
				long id = DynamicObjectType.toLong(value);
				copy.values.put(e.getKey(), id == 0L ? null : id);
			} else {
				copy.values.put(e.getKey(), value instanceof Date ? new Date(((Date) value).getTime()) : value);
			}
		}
		return copy;
	}

	@Override
	public String toString() {
		return (type == null ? "row" : type.getName()) + values;
	}
}
