package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.store.SyncMode;
import com.ralsalor.jsonstore.store.SyncOptions;

/**
 * The open options that the page gives; the timeout is the key derivation's iteration count.
 */
public class StoreOptions extends SyncOptions {

	private String serverUrl;
	private boolean markDirty;
	private boolean extra;
	private String clearOn;
	private SyncPolicy syncPolicy = SyncPolicy.SYNC_NONE;

	public StoreOptions(String username) {
		this.username = username;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setMarkDirty(boolean markDirty) {
		this.markDirty = markDirty;
	}

	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setTimeout(int timeout) {
		iterations = timeout;
	}

	public void setSyncPolicy(SyncPolicy syncPolicy) {
		this.syncPolicy = syncPolicy;
		syncMode = SyncMode.valueOf(syncPolicy.name());
	}

	public SyncPolicy getSyncPolicy() {
		return syncPolicy;
	}

	public void setClearOn(String clearOn) {
		this.clearOn = clearOn;
	}

	public void setSyncListener(SyncListener listener) {
		callback = listener;
	}
}
