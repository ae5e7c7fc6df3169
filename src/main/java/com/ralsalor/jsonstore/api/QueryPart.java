package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.store.QueryFilter;

/**
 * Conditions that a document must all meet, each a search field equal to a value.
 */
public class QueryPart extends QueryFilter {

	public void addCondition(String key, String value) {
		// A strict filter: the field must equal the value.
		addStrictFilter(key, value);
	}
}
