package com.ralsalor.jsonstore.store;

import org.json.JSONObject;

/**
 * Options of a find; StoreCollection.find takes them, but its results depend only on the query.
 */
public class FindOptions {

	public FindOptions() {
	}

	public FindOptions(JSONObject options) {
	}
}
