package com.ralsalor.jsonstore.store;

/**
 * Passed to JsonStoreCollection.initialize; SYNC_NONE is the SyncOptions default.
 */
public enum SyncMode {
	SYNC_NONE, SYNC_DOWNSTREAM, SYNC_UPSTREAM
}
