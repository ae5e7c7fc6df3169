package com.ralsalor.jsonstore.store;

/**
 * How collections are opened: user, password, key derivation and sync.
 */
public class SyncOptions {

	protected String username;
	protected String password;
	/**
	 * Default of 10000 key derivation rounds.
	 */
	protected int iterations = 10000;
	protected SyncMode syncMode = SyncMode.SYNC_NONE;
	protected SyncCallback callback;

	/**
	 * These getters give fixed answers; a subclass may override them to supply migration, a key, a
	 * tag or logging.
	 */
	public boolean isMigrate() {
		return false;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public String getKey() {
		return null;
	}

	public int getIterations() {
		return iterations;
	}

	public SyncMode getSyncMode() {
		return syncMode;
	}

	public SyncCallback getCallback() {
		return callback;
	}

	public String getTag() {
		return null;
	}

	public boolean isLogEnabled() {
		return false;
	}
}
