// Stand-in for the kd.bos platform: a form's data; setting a value that changes it tells the form's plugins.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Metadata;

public abstract class AbstractFormDataModel implements IDataModel {
	protected final String entityName;
	protected DynamicObject data;
	protected final Map<String, Integer> currentRows = new HashMap<>();
	private int initDepth;
	private Consumer<PropertyChangedArgs> changeListener = e -> {
	};

	protected AbstractFormDataModel(String entityName) {
		this.entityName = entityName;
	}

	public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return Metadata.type(entityName);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The includeEntry argument is ignored, so entry rows always come with the data, whereas the
	 * platform uses it to decide whether entry rows are included.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	/** The chain of entries from the header down to the named entry. */
	private static List<String> chain(DynamicObjectType type, String entryKey) {
		for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
			List<String> inner = entry.getKey().equals(entryKey) ? new ArrayList<>() : chain(entry.getValue(), entryKey);
			if (inner != null) {
				inner.add(0, entry.getKey());
				return inner;
			}
		}
		return null;
	}

	/** The entry holding the field, or null for a header field; a sub-entry's rows are those under its parent's current row. */
	public String entryOf(String name) {
		String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
		DynamicObjectType type = getDataEntityType();
		if (type.getFieldType(base) != null || type.getEntries().containsKey(name)) {
			return null;
		}
		DynamicObjectType entry = type.findEntryOf(base);
		if (entry == null) {
			throw new IllegalArgumentException("No field " + name + " on " + entityName);
		}
		return entry.getName();
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		List<String> chain = chain(getDataEntityType(), entryKey);
		DynamicObject owner = data;
		for (int i = 0; i < chain.size() - 1; i++) {
			DynamicObject parent = row(owner.getDynamicObjectCollection(chain.get(i)), getEntryCurrentRowIndex(chain.get(i)));
			if (parent == null) {
				return new DynamicObjectCollection();
			}
			owner = parent;
		}
		return owner.getDynamicObjectCollection(entryKey);
	}

	private static DynamicObject row(DynamicObjectCollection rows, int rowIndex) {
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		return row(getEntryEntity(entryKey), rowIndex);
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		return row != null ? row : getEntryEntity(entryKey).isEmpty() ? -1 : 0;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public Object getValue(String name) {
		return getValue(name, -1);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		String entry = entryOf(name);
		if (entry == null) {
			return data.get(name);
		}
		DynamicObject row = getEntryRowEntity(entry, rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
		return row == null ? null : row.get(name);
	}

	@Override
	public void setValue(String name, Object value) {
		setValue(name, value, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex) {
		String entry = entryOf(name);
		int row = entry == null ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
		DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
		if (target == null) {
			return;
		}
		String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
		String property = target.getDynamicObjectType().isRef(base) ? base : name;
		Object oldValue = target.get(property);
		target.set(name, value);
		Object newValue = target.get(property);
		if (initDepth == 0 && !same(oldValue, newValue)) {
			changeListener.accept(new PropertyChangedArgs(() -> property, new ChangeData[] { new ChangeData(row, oldValue, newValue) }));
		}
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject || b instanceof DynamicObject) {
			return DynamicObjectType.toLong(a) == DynamicObjectType.toLong(b);
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		rows.addNew();
		setEntryCurrentRowIndex(entryKey, rows.size() - 1);
		return rows.size() - 1;
	}

	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		int[] created = new int[setter.getCount()];
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		for (int i = 0; i < created.length; i++) {
			DynamicObject row = rows.addNew();
			for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
				row.set(value.getKey(), value.getValue());
			}
			created[i] = rows.size() - 1;
		}
		return created;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		initDepth--;
	}

	/** The stand-in asks nothing on close, so it keeps no unsaved-changes flag. */
	@Override
	public void setDataChanged(boolean changed) {
	}
}
