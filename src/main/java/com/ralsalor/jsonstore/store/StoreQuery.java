package com.ralsalor.jsonstore.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the documents that meet any of its filters; without a filter, all of them.
 */
public class StoreQuery {

	protected final List<QueryFilter> filters = new ArrayList<QueryFilter>();

	/**
	 * Replaces any earlier filter; the query then holds exactly this one.
	 */
	public void setFilter(QueryFilter filter) {
		filters.clear();
		filters.add(filter);
	}
}
