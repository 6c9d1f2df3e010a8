// Stand-in for the kd.bos platform: named options handed to an operation.
package kd.bos.dataentity;

public class OperateOption {
	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		// no operation of the stand-in reads an option
	}
}
