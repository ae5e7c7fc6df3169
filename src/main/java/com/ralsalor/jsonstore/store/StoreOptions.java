package com.ralsalor.jsonstore.store;

/**
 * Options of a store operation; enabled marks the documents it writes as dirty.
 */
public class StoreOptions {

	/**
	 * True by default, matching insert's treatment of null options.
	 */
	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
