// Stand-in for the kd.bos platform: the grid of an entry: its selected rows and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
	private final List<Integer> selectedRows = new ArrayList<>();

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperLinkListeners() {
		return hyperLinkListeners;
	}

	/** Selects the row, after the others unless clearOld, and makes it the model's current row. */
	public void selectRows(int row, boolean clearOld) {
		if (clearOld) {
			selectedRows.clear();
		}
		selectedRows.add(row);
		view.getModel().setEntryCurrentRowIndex(getKey(), row);
	}

	public int[] getSelectRows() {
		return selectedRows.stream().mapToInt(Integer::intValue).toArray();
	}
}
