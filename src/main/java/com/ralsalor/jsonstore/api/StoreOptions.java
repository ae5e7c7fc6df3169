package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.store.SyncMode;
import com.ralsalor.jsonstore.store.SyncOptions;

/**
 * The open options that the page gives; the timeout is the key derivation's iteration count.
 * The server URL, dirty mark, extra flag and clear-on setting are for the sync engine, which the
 * project does not have: nothing reads them.
 */
public class StoreOptions extends SyncOptions {

	public StoreOptions(String username) {
		this.username = username;
	}

	public void setServerUrl(String serverUrl) {
	}

	public void setMarkDirty(boolean markDirty) {
	}

	public void setExtra(boolean extra) {
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeout(int timeout) {
		// The page's timeout becomes the iteration count, e.g. 10000 means 10000 derivation
		// rounds.
		iterations = timeout;
	}

	public void setSyncPolicy(SyncPolicy syncPolicy) {
		// SyncPolicy and SyncMode names must match, or valueOf throws IllegalArgumentException.
		syncMode = SyncMode.valueOf(syncPolicy.name());
	}

	public SyncPolicy getSyncPolicy() {
		return SyncPolicy.valueOf(syncMode.name());
	}

	public void setClearOn(String clearOn) {
	}

	public void setSyncListener(SyncListener listener) {
		callback = listener;
	}
}
