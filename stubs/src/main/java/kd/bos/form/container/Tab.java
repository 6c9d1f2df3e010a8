// Stand-in for the kd.bos platform: a tab container: its current page and selection listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String currentTab;

	public Tab(String key, IFormView view) {
		super(key, view);
	}

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** Selects the page, as a user's click does, and tells the listeners. */
	public void selectTab(String tabKey) {
		currentTab = tabKey;
		for (TabSelectListener listener : listeners) {
			listener.tabSelected(new TabSelectEvent(this));
		}
	}

	public void activeTab(String tabKey) {
		currentTab = tabKey;
	}
}
