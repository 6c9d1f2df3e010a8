// Stand-in for the kd.bos platform: a basedata (reference) field's control and its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends Control {
	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
	private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

	public BasedataEdit(String key, IFormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getF7Listeners() {
		return f7Listeners;
	}

	public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
		fuzzySearchListeners.add(listener);
	}

	public List<BasedataFuzzySearchListener> getFuzzySearchListeners() {
		return fuzzySearchListeners;
	}

	public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
		viewDetailListeners.add(listener);
	}

	public List<BeforeF7ViewDetailListener> getViewDetailListeners() {
		return viewDetailListeners;
	}
}
