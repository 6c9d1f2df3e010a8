// Stand-in for the kd.bos platform: gives the named in-memory caches, creating one on first use.
package kd.bos.entity.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds values in this process only, unlike the platform's shared, distributed app cache.
 */
public class AppCache {
	private static final ConcurrentHashMap<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	public static IAppCache get(String name) {
		return CACHES.computeIfAbsent(name, k -> new Cache());
	}

	private static class Cache implements IAppCache {
		private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

		@Override
		public void put(String key, Object value) {
			values.put(key, value);
		}

		@Override
		public <T> T get(String key, Class<T> cls) {
			return cls.cast(values.get(key));
		}

		@Override
		public void remove(String key) {
			values.remove(key);
		}

		@Override
		public void clear() {
			values.clear();
		}
	}
}
