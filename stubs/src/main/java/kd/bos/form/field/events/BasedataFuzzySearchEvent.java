// Stand-in for the kd.bos platform: the entries a basedata field's fuzzy search found, which a plugin may change.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient List<Object> queryData;

	public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
		super(source);
		this.queryData = queryData;
	}

	public List<Object> getQueryData() {
		return queryData;
	}
}
