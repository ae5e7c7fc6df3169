package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.database.CollectionSpec;
import com.ralsalor.jsonstore.types.SearchFieldType;

import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The collection as the page's open, add, find and remove calls use it.
 */
public class StoreCollection extends com.ralsalor.jsonstore.store.StoreCollection {

	public StoreCollection(String name) {
		super(name);
	}

	public void setSearchField(String field, SearchFieldType type) {
		// put, so a field set twice keeps the last type.
		getSchema().put(field, type.getFieldType());
	}

	public void setAdditionalSearchField(String field, SearchFieldType type) {
		// Additional fields are kept exactly like search fields.
		setSearchField(field, type);
	}

	public void addDocument(JSONObject document, AddOptions options) {
		addDocuments(Collections.singletonList(document), options);
	}

	public void addDocuments(List<JSONObject> documents, AddOptions options) {
		for (JSONObject document : documents) {
			insert(document, options);
		}
	}

	public List<JSONObject> findDocument(JSONObject query, FindOptions options) {
		return findDocuments(Collections.singletonList(query), options);
	}

	/** The documents that contain the values of any of the queries. */
	public List<JSONObject> findDocuments(List<JSONObject> queries, FindOptions options) {
		SearchQuery search = new SearchQuery();
		for (JSONObject query : queries) {
			QueryPart part = new QueryPart();
			for (Iterator<String> keys = query.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = query.opt(key);
				// Booleans become 1 or 0, e.g. true matches 1; other values go by their text, and
				// the non-strict addFilter is used.
				part.addFilter(key, String.valueOf(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value));
			}
			search.addQueryPart(part);
		}
		// Passes no projection keys, unlike search.
		return select(search, new ArrayList<String>());
	}

	public List<JSONObject> search(SearchQuery query, SearchOptions options) {
		return select(query, options.filters);
	}

	public int removeDocuments(List<Integer> ids, RemoveOptions options) {
		// One compiled statement serves all ids; the count is of rows actually deleted, so an
		// unknown id adds 0.
		SQLiteStatement delete = database().compileStatement("DELETE FROM " + CollectionSpec.quote(getName()) + " WHERE _id = ?");
		int removed = 0;
		for (Integer id : ids) {
			// A null id throws when unboxed, leaving the statement unclosed.
			delete.bindLong(1, id);
			removed += delete.executeUpdateDelete();
		}
		delete.close();
		return removed;
	}
}
