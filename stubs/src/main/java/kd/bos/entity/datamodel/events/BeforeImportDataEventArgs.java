// Stand-in for the kd.bos platform: a bill about to be imported; a plugin may cancel it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {
	private boolean cancel;
	private boolean fireAfterImportData = true;
	private final List<String> cancelMessages = new ArrayList<>();

	public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
		super(sourceData);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setCancelMessage(String message) {
		cancelMessages.add(message);
	}

	public void addCancelMessage(int level, int rowIndex, String message) {
		cancelMessages.add(message);
	}

	public List<String> getCancelMessages() {
		return cancelMessages;
	}

	public boolean isFireAfterImportData() {
		return fireAfterImportData;
	}

	public void setFireAfterImportData(boolean fireAfterImportData) {
		this.fireAfterImportData = fireAfterImportData;
	}
}
