// Small replacement for kd.scm.malcore: a goods pool's sale status over its orgs.
package kd.scm.malcore.enums;

public enum SaleStatusEnum {
	SALE("A"), UNSALE("B"), PARTSALE("C");

	private final String val;

	SaleStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
