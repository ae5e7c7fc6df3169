package com.ralsalor.jsonstore.api;

/**
 * Sync policies in the order of the page's ordinals; each stands for the SyncMode of its name.
 */
public enum SyncPolicy {
	/**
	 * The page sends ordinals, so reordering these changes what each number means.
	 */
	SYNC_NONE, SYNC_DOWNSTREAM, SYNC_UPSTREAM
}
