/*
 * Reports whether one collection is open for a transaction value, which is an int read from inside
 * the required object argument. The answer is returned as 1 or 0 in the OK payload. A missing
 * collection and an uninitialized store give -50, and an invalid transaction gives 22.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;
import org.json.JSONException;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.InvalidTransactionException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

public class IsCollectionOpenDispatcher extends CollectionDispatcher {

	public IsCollectionOpenDispatcher(Context applicationContext) {
		super(aB.a(8500), applicationContext);
		
		addArgument(aB.a(8501), true, ArgType.OBJECT);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args) throws JSONException {
		
		// getInt throws JSONException if the entry is missing or not numeric. That exception
		// leaves the method through its throws clause before the collection is resolved.
		int transaction = args.getJSONObject(aB.a(8501)).getInt(aB.a(8503));
		
		StoreCollection collection = getCollection();
		if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);

		try {
			boolean isOpen = collection.isOpen(transaction);
			return new PluginResult(PluginResult.Status.OK, isOpen ? 1 : 0);
		} catch(StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		} catch (InvalidTransactionException e) {
			return new PluginResult(PluginResult.Status.ERROR, 22);
		}
	}

}
