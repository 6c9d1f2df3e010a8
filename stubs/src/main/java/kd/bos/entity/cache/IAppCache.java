// Stand-in for the kd.bos platform: a named in-memory cache.
package kd.bos.entity.cache;

public interface IAppCache {
	void put(String key, Object value);

	<T> T get(String key, Class<T> cls);

	void remove(String key);

	void clear();
}
