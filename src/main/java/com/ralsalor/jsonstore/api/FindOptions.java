package com.ralsalor.jsonstore.api;

import org.json.JSONObject;

public class FindOptions extends com.ralsalor.jsonstore.store.FindOptions {

	/**
	 * Hands the page's JSON options straight to the store's FindOptions.
	 */
	public FindOptions(JSONObject options) {
		super(options);
	}
}
