// Stand-in for the kd.bos platform: one error of an operation, with the bill it is about.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
	private final Object pkValue;
	private final String message;

	public OperateErrorInfo(Object pkValue, String message) {
		this.pkValue = pkValue;
		this.message = message;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getMessage() {
		return message;
	}
}
