/*
 * Flushes one collection and returns OK with 0 on success. A missing collection and an
 * uninitialized store both give -50, a flush failure gives -1 and a failed transaction gives -47.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.FlushFailureException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

public class FlushDispatcher extends CollectionDispatcher {

	/*
	 * Flushes the collection
	 */
	public FlushDispatcher(Context applicationContext){
		super(aB.a(8676), applicationContext);
		addArgument(aB.a(8677), false, ArgType.OBJECT);
	}
	
	@Override
	public PluginResult executeOnCollection(Arguments args)  {
		try {
			StoreCollection collection = getCollection();
			if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);
			// flush runs only after the null check. Each of its checked failures is caught below,
			// so executeOnCollection declares no exceptions.
			collection.flush();
			return new PluginResult(PluginResult.Status.OK, 0);
			
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		} catch (FlushFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, -1);
		} catch(TransactionFailureException e) {
			
			return new PluginResult(PluginResult.Status.ERROR, -47);
		}
	}
}
