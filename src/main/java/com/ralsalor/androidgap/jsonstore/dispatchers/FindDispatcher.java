/*
 * Finds documents in one collection for an array of query objects and returns their union as a
 * JSON array. Each query object becomes a filter that is run with the same find options. The
 * results go into a map keyed by each document's JSON text, which drops repeats and keeps the
 * order in which documents were first found. A missing query array becomes one empty query object.
 * Store, invalid-query and query-failure exceptions map to -50, 28 and 29, and any other throwable
 * is logged and returned as 22.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.common.plugin.args.JsonPluginResult;
import com.ralsalor.jsonstore.exceptions.InvalidJsonException;
import com.ralsalor.jsonstore.exceptions.InvalidQueryException;
import com.ralsalor.jsonstore.exceptions.QueryFailureException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.FindOptions;
import com.ralsalor.jsonstore.store.QueryFilter;
import com.ralsalor.jsonstore.store.StoreCollection;
import com.ralsalor.jsonstore.store.StoreQuery;

import app.bridge2.aB;

/*
 * Find the documents in a collection that match query(ies)
 * @param query - (JSONArray) of JSONObjects or [JSONObject] for query
 * @param options - (JSONObject) containing options
 * @returns PluginResult, containing JSONArray => array of documents that
 * 					match query(ies)
 */
public class FindDispatcher extends CollectionDispatcher {

	public FindDispatcher(Context context) {
		super(aB.a(8683), context);

		addArgument(aB.a(8684), true, ArgType.ARRAY);

		addArgument(aB.a(8685), false, true, ArgType.OBJECT);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args) {
		JSONArray query       = args.getJSONArray(aB.a(8684));
		JSONObject optionsObj = args.getJSONObject(aB.a(8685));

		try {
			StoreCollection collection = getCollection();
			if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);

			FindOptions findOptions = new FindOptions(); // default options
			// A supplied options object replaces the defaults, and the resulting FindOptions is
			// reused for every query section in the loop.
			if (optionsObj != null) findOptions = new FindOptions(optionsObj);

			// A null query becomes [{}]: one section with no filter entries, so a single find runs
			// with an empty filter.
			if (query == null) {
				query = new JSONArray();
				query.put(new JSONObject());
			}

			// exact match ?
			boolean exactMatch = (optionsObj != null && optionsObj.optBoolean(aB.a(8688)));

			// A LinkedHashMap keeps insertion order, so the response lists documents in the order
			// they were first found across sections. Two results are merged only when their
			// toString text is identical.
			Map<String, JSONObject> found = new LinkedHashMap<String, JSONObject>();
			for(int i=0; i<query.length(); i++) {
				try {
					// getJSONObject throws for an element that is not an object, for example a
					// plain string in the query array; that JSONException is wrapped below.
					JSONObject querySection = query.getJSONObject(i);
					if (querySection != null) {
						StoreQuery storeQuery = new StoreQuery();
						QueryFilter queryFilter = new QueryFilter();

						// Add the users query as a filter
						Iterator<String> it = querySection.keys();
						while(it.hasNext()) {
							String key    = it.next();
							Object valObj = querySection.get(key);

							// As in the count path, booleans become 1 or 0, so {active: false}
							// filters on "0".
							if (valObj instanceof Boolean) {
								valObj = (Boolean)valObj ? 1 : 0;
							}

							if (exactMatch) {
								queryFilter.addStrictFilter(key, valObj.toString());
							} else {
								queryFilter.addFilter(key, valObj.toString());
							}
						}
						storeQuery.setFilter(queryFilter);

						// Each section runs as a separate find, and the sections' results are
						// unioned. For example, [{a:1},{b:2}] returns documents found by either
						// section.
						Collection<JSONObject> findResults = collection.find(storeQuery, findOptions);
						// Prevent duplicates in array by checking the map
						for (JSONObject result : findResults) {
							// The first copy wins, so a document matched by two sections appears
							// once, at the position of its first match.
							if (!found.containsKey(result.toString())) {
								found.put(result.toString(), result);
							}
						}
					}
				} catch(JSONException je) {
					// The JSONException is logged and rethrown as an InvalidJsonException, which
					// leaves the loop, so one malformed section ends the whole find and no partial
					// results are returned.
					String msg = aB.a(8689);
					InvalidJsonException jsonex = new InvalidJsonException(msg, je);
					Logger.error(msg, jsonex);
					throw jsonex;
				}
			}
			
			List<JSONObject> sanitizedFullData = new ArrayList<JSONObject>( found.values() );
			
			JSONArray response = new JSONArray(sanitizedFullData);
			
			return new JsonPluginResult(PluginResult.Status.OK, response);
			
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		} catch(InvalidQueryException e) {
			return new PluginResult(PluginResult.Status.ERROR, 28);
		} catch(QueryFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, 29);
		} catch (Throwable t) {
			String collectionName = getCollectionName();
			// getCollectionName can return null, in which case aB.a(8690) is used in the logged
			// message.
			if (collectionName == null) collectionName = aB.a(8690);
			String errString = aB.a(8691)+collectionName+aB.a(8692)+t.toString();
			Logger.error(errString, t);
			return new PluginResult(PluginResult.Status.ERROR, 22);
		}
	}
}
