// Stand-in for the kd.bos platform: a toolbar item clicked, before its operation runs; a plugin may cancel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String itemKey;
	private final String operationKey;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source);
		this.itemKey = itemKey;
		this.operationKey = operationKey;
	}

	public String getItemKey() {
		return itemKey;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
