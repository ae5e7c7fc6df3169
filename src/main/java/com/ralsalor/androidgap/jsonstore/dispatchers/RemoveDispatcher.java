/*
 * Removes documents that match one query object or an array of them from the collection from
 * getCollection, and answers with the number removed. Each query's keys become conditions of one
 * QueryPart in a SearchQuery, and the search filters on an id field. The ids from all queries are
 * gathered in a map, so a document matched by several queries is listed once. The ids go to
 * removeDocuments in a single call: a store that is not open there gives -50, and a
 * RemoveException gives the failed documents as an array result.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.ArrayResult;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.api.QueryPart;
import com.ralsalor.jsonstore.api.RemoveOptions;
import com.ralsalor.jsonstore.api.SearchOptions;
import com.ralsalor.jsonstore.api.SearchQuery;
import com.ralsalor.jsonstore.api.StoreCollection;
import com.ralsalor.jsonstore.exceptions.InvalidFilterException;
import com.ralsalor.jsonstore.exceptions.InvalidQueryException;
import com.ralsalor.jsonstore.exceptions.RemoveException;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;
import com.ralsalor.jsonstore.log.JsonStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class RemoveDispatcher extends CollectionDispatcher {

	public RemoveDispatcher(final Context appContext) {
		super(NativeBridge.getString(9022), appContext);

		addArgument(NativeBridge.getString(9023), true, ArgumentType.ARRAY,
				ArgumentType.OBJECT);

		addArgument(NativeBridge.getString(9024), false, ArgumentType.OBJECT);
	}

	@Override
	public PluginResult execute(final DispatchRequest request)
			throws InvalidFilterException, InvalidQueryException, StoreNotOpenException, JSONException {

		final JSONObject options = request.getJSONObject(NativeBridge.getString(9024));
		final Object query = request.getValue(NativeBridge.getString(9023));
		List<JSONObject> queries;

		if (query instanceof JSONObject) {

			queries = new ArrayList<JSONObject>(1);

			queries.add((JSONObject) query);
		}
		else {
			// Anything that is not a JSONObject is cast to JSONArray; a value of another type
			// throws ClassCastException out of execute.
			queries = JsonStoreUtils.toList((JSONArray) query);
		}

		final RemoveOptions removeOptions = new RemoveOptions();

		if (options != null) {

			final boolean exact = options.optBoolean(
					NativeBridge.getString(9027), false);

			options.optBoolean(NativeBridge.getString(9028), false);

			// A true flag disables RemoveOptions; with no options object it keeps its default. The
			// flag read just above is not used.
			removeOptions.setEnabled(!exact);
		}

		final StoreCollection collection = getCollection();

		if (collection == null) {
			return new PluginResult(Status.ERROR, -50);
		}

		final Map<Integer, Boolean> ids = new HashMap<Integer, Boolean>();

		for (final JSONObject singleQuery : queries) {

			final SearchQuery search = new SearchQuery();

			final QueryPart andQueryPart = new QueryPart();

			for (final Iterator<String> iter = singleQuery.keys(); iter
					.hasNext();) {

				final String key = iter.next();

				Object value = singleQuery.get(key);

				// Booleans become 1 or 0 before toString, so true is searched as the text 1. Every
				// other value is matched by its string form, for example 42 as 42.
				if (value instanceof Boolean) {

					value = ((Boolean) value).booleanValue() ? 1 : 0;
				}
				andQueryPart.addCondition(key, value.toString());
			}

			search
					.addQueryPart(andQueryPart);

			final SearchOptions searchOptions = new SearchOptions();

			// The same key names the search filter and is read from each result. getInt throws
			// JSONException if a result lacks it.
			final String idField = NativeBridge.getString(9029);

			searchOptions.addFilter(idField);

			final List<JSONObject> docs = collection
					.search(search, searchOptions);

			for (final JSONObject doc : docs) {
				// The map acts as a set: if two queries both match id 7, it is stored once and
				// removed once.
				ids.put(doc.getInt(idField), Boolean.TRUE);
			}
		}

		// The ids follow HashMap order, not query order. An empty query array, or queries that
		// match nothing, give an empty list, which is still passed to removeDocuments.
		final List<Integer> idsList = new ArrayList<Integer>(ids.keySet());

		try {

			final int removeCount =
					collection.removeDocuments(idsList, removeOptions);

			return new PluginResult(Status.OK, removeCount);
		}
		catch (StoreNotOpenException e) {

			return new PluginResult(Status.ERROR, -50);
		}
		catch (RemoveException e) {

			return new ArrayResult(Status.ERROR,
					JsonStoreUtils.toJsonArray(e.getFailedDocuments()));
		}
	}
}
