// Stand-in for the kd.bos platform: imported basedata values to be found; a plugin adds the ids it finds.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs {
	private final Map<BasedataItem, List<Object>> searchResult;

	public QueryImportBasedataEventArgs(Map<BasedataItem, List<Object>> searchResult) {
		this.searchResult = searchResult;
	}

	public Map<BasedataItem, List<Object>> getSearchResult() {
		return searchResult;
	}
}
