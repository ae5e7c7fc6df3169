package com.ralsalor.jsonstore.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys that each found document is projected onto.
 */
public class SearchOptions {

	/**
	 * Package-private so StoreCollection.search can pass the list straight on.
	 */
	final List<String> filters = new ArrayList<String>();

	public void addFilter(String key) {
		filters.add(key);
	}
}
