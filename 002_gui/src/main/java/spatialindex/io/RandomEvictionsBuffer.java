/*
 * Loads return a copy of the cached bytes, so callers cannot change a cached page. A NEW_PAGE
 * store always goes to storage first, since only storage hands out the new id. flush writes every
 * dirty page and then flushes storage.
 */
package spatialindex.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Keeps up to capacity pages of another storage manager in memory and evicts a random one when
 * full. Without writeThrough a stored page is written back only on eviction or flush.
 */
public class RandomEvictionsBuffer implements IBuffer {
	private final IStorageManager storage;
	private final int capacity;
	private final boolean writeThrough;
	private final HashMap<Integer, byte[]> cache = new HashMap<Integer, byte[]>();
	private final ArrayList<Integer> dirty = new ArrayList<Integer>();
	private final Random random = new Random();

	public RandomEvictionsBuffer(IStorageManager storage, int capacity, boolean writeThrough) {
		this.storage = storage;
		this.capacity = capacity;
		this.writeThrough = writeThrough;
	}

	public synchronized byte[] loadByteArray(int page) {
		byte[] data = cache.get(page);
		if (data == null) {
			data = storage.loadByteArray(page);
			put(page, data);
		}
		return data.clone();
	}

	public synchronized int storeByteArray(int page, byte[] data) {
		if (page == NEW_PAGE || writeThrough) {
			page = storage.storeByteArray(page, data);
			// The copy just stored in storage is current, so the page is no longer dirty; the
			// Integer cast picks remove(Object) over remove(int index).
			dirty.remove((Integer) page);
		} else if (!dirty.contains(page)) {
			dirty.add(page);
		}
		put(page, data.clone());
		return page;
	}

	public synchronized void deleteByteArray(int page) {
		cache.remove(page);
		dirty.remove((Integer) page);
		storage.deleteByteArray(page);
	}

	public synchronized void flush() {
		for (Integer page : dirty) storage.storeByteArray(page, cache.get(page));
		dirty.clear();
		storage.flush();
	}

	private void put(int page, byte[] data) {
		// A page that is already cached reuses its own slot and never causes an eviction.
		if (!cache.containsKey(page) && cache.size() >= capacity) {
			// The victim is chosen at random among the cached pages; a dirty victim is written to
			// storage before it is dropped.
			Integer victim = new ArrayList<Integer>(cache.keySet()).get(random.nextInt(cache.size()));
			if (dirty.remove(victim)) storage.storeByteArray(victim, cache.get(victim));
			cache.remove(victim);
		}
		cache.put(page, data);
	}
}
