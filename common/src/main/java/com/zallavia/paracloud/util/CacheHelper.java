package com.zallavia.paracloud.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallavia.paracloud.constant.CloudConfigRegistry;

/**
 * A per-cloud key/value store with time-to-live, kept in this process. All helpers of one cloud
 * share the same entries; an entry is gone once its time-to-live has passed.
 */
public class CacheHelper {

	private static final Map<Integer, Map<String, Entry>> STORES = new ConcurrentHashMap<>();

	private final Map<String, Entry> store;

	/** Opens the store of the given cloud. The registry is not needed by the in-process store. */
	public CacheHelper(int cloudId, CloudConfigRegistry registry) {
		this.store = STORES.computeIfAbsent(cloudId, id -> new ConcurrentHashMap<>());
	}

	/** The value stored under the key, or null when there is none or it has expired. */
	public String getValueFromCache(String key) {
		Entry entry = store.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired()) {
			store.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	/** Stores the value under the key for the given number of seconds, replacing any earlier value. */
	public void addValueToCache(String key, String value, int timeToLiveSeconds) {
		store.put(key, new Entry(value, System.currentTimeMillis() + timeToLiveSeconds * 1000L));
	}

	public void removeKeyFromCache(String key) {
		store.remove(key);
	}

	private static final class Entry {

		private final String value;
		private final long expiresAt;

		private Entry(String value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		private boolean isExpired() {
			return System.currentTimeMillis() >= expiresAt;
		}
	}
}
