// Stand-in for the kd.bos platform: a page's own text cache.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
