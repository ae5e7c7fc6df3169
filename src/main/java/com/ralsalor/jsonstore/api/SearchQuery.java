package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.store.StoreQuery;

/**
 * Finds the documents that meet any of its parts.
 */
public class SearchQuery extends StoreQuery {

	public void addQueryPart(QueryPart part) {
		// Parts are alternatives: a document meeting any one part is found.
		filters.add(part);
	}
}
