package com.ralsalor.jsonstore.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions that a document must all meet: a search field equal to (strict) or containing a value.
 */
public class QueryFilter {

	final List<String[]> conditions = new ArrayList<String[]>();

	public void addFilter(String key, String value) {
		// Each condition is key, bound value, operator. LIKE with % on both sides matches the
		// value anywhere in the field.
		conditions.add(new String[] { key, "%" + value + "%", " LIKE ?" });
	}

	public void addStrictFilter(String key, String value) {
		conditions.add(new String[] { key, value, " = ?" });
	}
}
