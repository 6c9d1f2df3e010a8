// Stand-in for the kd.bos platform: an imported basedata value to be found: its field, entity, and the key and value to search by.
package kd.bos.entity.datamodel;

public class BasedataItem {
	private final String entityNumber;
	private final String fieldKey;
	private final String searchKey;
	private final String searchValue;

	public BasedataItem(String entityNumber, String fieldKey, String searchKey, String searchValue) {
		this.entityNumber = entityNumber;
		this.fieldKey = fieldKey;
		this.searchKey = searchKey;
		this.searchValue = searchValue;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public String getSearchValue() {
		return searchValue;
	}
}
