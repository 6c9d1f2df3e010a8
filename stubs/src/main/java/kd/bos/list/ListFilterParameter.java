// Stand-in for the kd.bos platform: the filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private final List<QFilter> qFilters = new ArrayList<>();
	private QFilter filter;

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
