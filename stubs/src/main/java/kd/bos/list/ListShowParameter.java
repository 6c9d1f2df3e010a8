// Stand-in for the kd.bos platform: what a list (or an F7 list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	// The stand-in host keeps none of the display settings below.
	public void setShowTitle(boolean showTitle) {
	}

	public void setLookUp(boolean lookUp) {
	}

	public void setMultiSelect(boolean multiSelect) {
	}

	public void setHasRight(boolean hasRight) {
	}
}
