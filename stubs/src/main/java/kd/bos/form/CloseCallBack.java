// Stand-in for the kd.bos platform: the action id a shown form's close is reported under (the stand-in tells every plugin of the form).
package kd.bos.form;

public class CloseCallBack {
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
