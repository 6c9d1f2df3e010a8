// Small replacement for kd.scm.common: confirm statuses.
package kd.scm.common.enums;

public enum ConfirmStatusEnum {
	UNCONFIRM("A");

	private final String val;

	ConfirmStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
