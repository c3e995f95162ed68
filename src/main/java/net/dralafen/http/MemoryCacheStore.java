/*
 * Bounded in-memory cache keyed by string. Every method is synchronized because worker threads
 * read and write it at the same time.
 */
package net.dralafen.http;

import net.dralafen.store.CacheStore;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the last entries in memory, the least recently used dropped first. */
public class MemoryCacheStore implements CacheStore {

	private final Map<String, Entry> entries;

	public MemoryCacheStore(final int maxEntries) {
		// With access order set to true, each get or put moves the entry to the end, so the eldest
		// entry is the one least recently read or written.
		entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				// Checked after each insert: with maxEntries 64, the 65th distinct key drops the
				// eldest entry.
				return size() > maxEntries;
			}
		};
	}

	@Override
	public synchronized Entry getEntry(String key) {
		return entries.get(key);
	}

	@Override
	public synchronized void clear() {
		entries.clear();
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		entries.put(key, entry);
	}
}
