/*
 * A LinkedHashMap capped at maxEntries. When lru is true, entries are kept in access order, so
 * eviction drops the least recently used entry.
 */
package app.cache.location;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {

	private final int maxEntries;

	public LruCache(Memoizer onConflict, int initialCaps, float loadFactor,
			boolean lru, int maxEnt) {
		super(initialCaps, loadFactor, lru);
		maxEntries = maxEnt;
	}

	@Override
	public boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxEntries;
	}
}
