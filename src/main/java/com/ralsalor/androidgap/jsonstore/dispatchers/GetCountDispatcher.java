/*
 * Returns the number of documents in one collection as the OK payload. A missing collection and an
 * uninitialized store both return -50, and a count failure returns 22.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.CountFailureException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

/*
 * Gets the number of items for a specific collection
 * @returns PluginResult, containing Integer => the number of items
 */
public class GetCountDispatcher extends CollectionDispatcher {

	public GetCountDispatcher(Context context) {
		super(aB.a(8659), context);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args)  {
		StoreCollection collection = getCollection();
		if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);

		try {
			// Unlike the query-based count dispatcher, no query or options are read here; the
			// value comes straight from getCount.
			int count = collection.getCount();
			return new PluginResult(PluginResult.Status.OK, count);
			
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		} catch(CountFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, 22);
		}
	}
}
