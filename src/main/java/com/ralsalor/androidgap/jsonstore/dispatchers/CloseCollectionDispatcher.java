/*
 * Closes the single collection resolved by the base dispatcher and returns OK with 0. A null
 * collection and a StoreNotInitializedException both return -50, so the caller sees the same code
 * for either case.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

public class CloseCollectionDispatcher extends CollectionDispatcher {

	public CloseCollectionDispatcher(Context context) {
		super(aB.a(8693), context);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args) {
		StoreCollection collection = getCollection();
		if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);
		try {
			collection.close();
			return new PluginResult(PluginResult.Status.OK, 0);
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		}
	}
}
