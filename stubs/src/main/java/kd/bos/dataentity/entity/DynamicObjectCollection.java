// Stand-in for the kd.bos platform: the rows of an entry, or the rows a query returns.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DynamicObjectType rowType;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (rowType != null) {
			row.owner = this;
		}
		return super.add(row);
	}

	@Override
	public int indexOf(Object row) {
		for (int i = 0; i < size(); i++) {
			if (get(i) == row) {
				return i;
			}
		}
		return -1;
	}
}
