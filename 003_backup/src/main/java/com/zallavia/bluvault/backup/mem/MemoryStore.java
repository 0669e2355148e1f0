/*
 * Keeps a process-wide map of objects under string keys, shared by all callers through
 * synchronized static methods. The map is created lazily by add, erase or delete, and get returns
 * null until then. add uses the given key, or a random one when the key is empty or already taken,
 * and returns the key actually stored. A positive timeout hands that key to a TimeoutMemoryStore
 * task on the shared timer.
 */
package com.zallavia.bluvault.backup.mem;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;

public class MemoryStore {

	private static HashMap<String, Object> mem = null;

	/**
	 * Daemon timer, so pending timeout tasks never keep the JVM running.
	 */
	private static final Timer timer = new Timer(true);

	private MemoryStore() {
	}

	public static String add(String key, Object obj) {
		return add(key, obj, 0);
	}

	public static synchronized String add(String key, Object obj, long timeout) {
		if (mem == null) {
			erase();
		}
		if (StringUtils.isEmpty(key)) {
			key = generate(16);
		}
		// an already used key is replaced by a freshly generated one
		while (mem.containsKey(key)) {
			key = generate(16);
		}
		mem.put(key, obj);
		// Zero or negative means no timeout task; the two-argument add passes 0.
		if (timeout > 0) {
			timer.schedule(new TimeoutMemoryStore(key), timeout);
		}
		return key;
	}

	public static synchronized Object get(String key) {
		if (mem == null) {
			return null;
		} else if (mem.containsKey(key)) {
			return mem.get(key);
		}
		return null;
	}

	public static synchronized boolean delete(String key) {
		// An uncreated map counts as a successful delete and is created empty.
		if (mem == null) {
			mem = new HashMap<>();
			return true;
		} else if (mem.containsKey(key)) {
			mem.remove(key);
			return true;
		}

		return false;
	}

	public static synchronized void erase() {
		mem = new HashMap<>();
	}

	/**
	 * Each of the length characters is drawn uniformly from the 62 letters and digits.
	 */
	private static String generate(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		int charLength = chars.length();
		StringBuilder pass = new StringBuilder();
		Random r = new Random();
		int i;
		for (int x = 0; x < length; x++) {
			i = r.nextInt(charLength);
			pass.append(chars.charAt(i));
		}
		return pass.toString();
	}
}
