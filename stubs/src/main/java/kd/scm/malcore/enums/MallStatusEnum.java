// Small replacement for kd.scm.malcore: a goods pool's mall status.
package kd.scm.malcore.enums;

public enum MallStatusEnum {
	UNSOLD("A"), SOLD("B"), SOLDOUT("C"), BACKMODIFY("D"), TEMPSTATUS("F");

	private final String val;

	MallStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
