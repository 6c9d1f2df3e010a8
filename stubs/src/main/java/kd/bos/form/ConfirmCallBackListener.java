// Stand-in for the kd.bos platform: the callback id a confirm box answers under (the stand-in tells every plugin of the form).
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
	}

	public String getCallBackId() {
		return callBackId;
	}
}
