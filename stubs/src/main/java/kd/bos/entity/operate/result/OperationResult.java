// Stand-in for the kd.bos platform: what an operation did: its bills that went through and its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public void addError(String message) {
		errors.add(new OperateErrorInfo(message));
	}
}
