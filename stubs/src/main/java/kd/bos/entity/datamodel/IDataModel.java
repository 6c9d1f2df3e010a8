// Stand-in for the kd.bos platform: a form's data, read and changed field by field.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Covers only part of the platform's IDataModel, which also has deleteEntryRow and
 * batchCreateNewEntryRow.
 */
public interface IDataModel extends IEntryOperate {
	Object getValue(String name);

	Object getValue(String name, int rowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectType getDataEntityType();

	int createNewEntryRow(String entryKey);

	void deleteEntryData(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	void beginInit();

	void endInit();

	void setDataChanged(boolean changed);
}
