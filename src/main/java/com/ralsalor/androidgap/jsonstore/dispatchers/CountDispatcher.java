/*
 * Counts documents in one collection: either all of them, or those matching a JSON query object
 * whose keys become filters. An options flag chooses between strict and plain filters, and skip
 * and limit entries must parse as integers. A null collection returns -50, and any other failure,
 * including a bad number, is logged with the collection name and returned as 22.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import java.util.Iterator;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.store.QueryFilter;
import com.ralsalor.jsonstore.store.StoreCollection;
import com.ralsalor.jsonstore.store.StoreOptions;
import com.ralsalor.jsonstore.store.StoreQuery;

import app.bridge2.aB;

/*
 * Count the number of documents in a collection that match query(ies)
 * @param query - (JSONObject) JSON for query
 * @returns PluginResult, containing Integer =>
 * 		The number of documents that match the total query(ies)
 */
public class CountDispatcher extends CollectionDispatcher {

	public CountDispatcher(Context context) {
		super(aB.a(8733), context);
		addArgument(aB.a(8734), false, ArgType.OBJECT);
		
		addArgument(aB.a(8735), false, true, ArgType.OBJECT);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args)  {
		JSONObject query = args.getJSONObject(aB.a(8734));
		JSONObject optionObject = args.getJSONObject(aB.a(8735));
		
		try {
			// A missing options object is replaced by an empty one, so the lookups below get their
			// defaults: false for the match flag and null for skip and limit.
			if (optionObject == null) optionObject = new JSONObject();
			Boolean exactMatch = optionObject.optBoolean(aB.a(8738));
			String skip        = optionObject.optString(aB.a(8739), null);
			String limit       = optionObject.optString(aB.a(8740), null);
			// Only checks that both values are numbers
			if (skip  != null) Integer.parseInt(skip);
			// A value such as "ten" makes parseInt throw NumberFormatException, which the
			// Throwable catch turns into error 22.
			if (limit != null) Integer.parseInt(limit);

			StoreCollection collection = getCollection();
			if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);

			int count;
			// With no query, the options are not used at all and countAll supplies the result.
			if (query != null) {
				StoreQuery storeQuery = new StoreQuery();
				QueryFilter queryFilter = new QueryFilter();
				
				// Add the users query as a filter
				Iterator<String> it = query.keys();
				while(it.hasNext()) {
					String key    = it.next();
					Object valObj = query.get(key);
					
					// Booleans are sent to the filter as 1 or 0, so {done: true} filters on the
					// string "1".
					if (valObj instanceof Boolean) {
						valObj = (Boolean)valObj ? 1 : 0;
					}
					
					// Every value is passed as its toString text, for example 42 becomes "42"; the
					// flag only chooses between a strict and a plain filter for each key.
					if (exactMatch) {
						queryFilter.addStrictFilter(key, valObj.toString());
					} else {
						queryFilter.addFilter(key, valObj.toString());
					}
				}
				storeQuery.setFilter(queryFilter);
				
				StoreOptions countOptions = new StoreOptions();
				// The count options are enabled and passed only on the query path.
				countOptions.setEnabled(true);
				
				count = collection.count(storeQuery, countOptions);
			} else {
				count = collection.countAll();
			}
			
			// Pass back counts as Integer
			return new PluginResult(PluginResult.Status.OK, count);
			
		} catch (Throwable t) {
			// The name can be null here, in which case aB.a(8741) takes its place in the logged
			// message.
			String collectionName = getCollectionName();
			if (collectionName == null) collectionName = aB.a(8741);
			String errString = aB.a(8742)+collectionName+aB.a(8743);
			Logger.error(errString, t);
			return new PluginResult(PluginResult.Status.ERROR, 22);
		}
	}
}
