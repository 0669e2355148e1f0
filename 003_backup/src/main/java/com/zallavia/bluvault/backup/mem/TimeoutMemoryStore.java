package com.zallavia.bluvault.backup.mem;

import java.util.TimerTask;

/** Removes one key from MemoryStore when its timeout runs out. */
public class TimeoutMemoryStore extends TimerTask {

	private final String key;

	public TimeoutMemoryStore(String key) {
		this.key = key;
	}

	@Override
	public void run() {
		MemoryStore.delete(key);
	}
}
