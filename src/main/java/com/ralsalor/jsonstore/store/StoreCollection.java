package com.ralsalor.jsonstore.store;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ralsalor.jsonstore.database.CollectionSpec;
import com.ralsalor.jsonstore.exceptions.InvalidQueryPartException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * The collection's documents: each found one is answered as its id (under the key that
 * RemoveDispatcher reads) and its JSON.
 */
public class StoreCollection extends JsonStoreCollection {

	/**
	 * The key of a found document's id. A filter on this key targets the _id column instead of a
	 * search field.
	 */
	public static final String ID = NativeBridge.getString(9029);
	public static final String JSON = "json";

	public StoreCollection(String name) {
		super(name);
	}

	/** The value at a search field's path (dots between keys): a string or number, booleans as 1 or 0. */
	private static Object valueAt(JSONObject doc, String path) {
		Object value = doc;
		for (String key : path.split("\\.")) {
			// Example: path "a.b" on {"a":{"b":true}} gives 1. A missing key or a non-object along
			// the way gives null.
			value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		// Objects and arrays give null, so insert leaves that column out.
		return value instanceof String || value instanceof Number ? value : null;
	}

	protected void insert(JSONObject doc, StoreOptions options) {
		StringBuilder columns = new StringBuilder("_json, _dirty");
		StringBuilder marks = new StringBuilder("?, ?");
		List<Object> values = new ArrayList<Object>();
		values.add(doc.toString());
		// Null options count as enabled, so documents from addAll are marked dirty.
		values.add(options == null || options.isEnabled() ? 1 : 0);
		for (String field : getSchema().keySet()) {
			Object value = valueAt(doc, field);
			// A field missing from the document is left out of the INSERT, so its column keeps its
			// default.
			if (value != null) {
				columns.append(", ").append(CollectionSpec.quote(field));
				marks.append(", ?");
				values.add(value);
			}
		}
		database().execSQL("INSERT INTO " + CollectionSpec.quote(getName()) + " (" + columns + ") VALUES (" + marks + ")",
				values.toArray());
	}

	private String where(StoreQuery query, List<String> args) {
		StringBuilder sql = new StringBuilder();
		for (QueryFilter filter : query.filters) {
			// Filters are joined by OR and conditions within one filter by AND. The leading 1 lets
			// a filter with no conditions match all rows. Example: two filters give (1 AND "a" =
			// ?) OR (1 AND "b" LIKE ?).
			sql.append(sql.length() == 0 ? "(1" : " OR (1");
			for (String[] condition : filter.conditions) {
				boolean id = condition[0].equals(ID);
				// Only search fields and the id can be queried; any other key throws before SQL
				// runs.
				if (!id && !getSchema().containsKey(condition[0])) {
					throw new InvalidQueryPartException(condition[0]);
				}
				sql.append(" AND ").append(id ? "_id" : CollectionSpec.quote(condition[0])).append(condition[2]);
				args.add(condition[1]);
			}
			sql.append(')');
		}
		// With no filters, WHERE 1 matches every row.
		return sql.length() == 0 ? "1" : sql.toString();
	}

	/** The documents that the query finds, each projected onto the given keys when there are any. */
	protected List<JSONObject> select(StoreQuery query, List<String> keys) {
		List<String> args = new ArrayList<String>();
		String where = where(query, args);
		Cursor c = database().rawQuery("SELECT _id, _json FROM " + CollectionSpec.quote(getName()) + " WHERE " + where,
				args.toArray(new String[0]));
		List<JSONObject> found = new ArrayList<JSONObject>();
		try {
			while (c.moveToNext()) {
				JSONObject doc = new JSONObject(c.getString(1));
				JSONObject result = new JSONObject().put(ID, c.getInt(0));
				// With no keys, the whole document goes under JSON. Otherwise only the listed keys
				// go in, and the id comes from the row.
				if (keys.isEmpty()) {
					result.put(JSON, doc);
				}
				for (String key : keys) {
					result.put(key, key.equals(ID) ? c.getInt(0) : doc.opt(key));
				}
				found.add(result);
			}
		} catch (JSONException e) {
			// A stored _json that does not parse ends the read; the finally block still closes the
			// cursor.
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return found;
	}

	public int addAll(List<JSONObject> documents) {
		for (JSONObject document : documents) {
			insert(document, null);
		}
		return documents.size();
	}

	public int count(StoreQuery query, StoreOptions options) {
		List<String> args = new ArrayList<String>();
		String where = where(query, args);
		return (int) DatabaseUtils.longForQuery(database(),
				"SELECT COUNT(*) FROM " + CollectionSpec.quote(getName()) + " WHERE " + where, args.toArray(new String[0]));
	}

	public int countAll() {
		return count(new StoreQuery(), null);
	}

	public int getCount() {
		return countAll();
	}

	public Collection<JSONObject> find(StoreQuery query, FindOptions options) {
		return select(query, new ArrayList<String>());
	}

	public List<JSONObject> getById(List<Integer> ids) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		// One query per id, so results follow the order of ids, and an id that is not found adds
		// nothing.
		for (Integer id : ids) {
			QueryFilter filter = new QueryFilter();
			filter.addStrictFilter(ID, String.valueOf(id));
			StoreQuery query = new StoreQuery();
			query.setFilter(filter);
			found.addAll(find(query, null));
		}
		return found;
	}

	public void flush() {
		resetDirty();
	}
}
