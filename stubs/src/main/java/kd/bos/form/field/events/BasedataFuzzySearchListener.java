// Stand-in for the kd.bos platform: hears a basedata field's fuzzy search results.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
	void handleData(BasedataFuzzySearchEvent e);
}
