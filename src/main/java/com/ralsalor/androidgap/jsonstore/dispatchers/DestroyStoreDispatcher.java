/*
 * Destroys the device store through the shared store manager. An uninitialized store still ends in
 * OK with 0, so destroy can be called when nothing is open. A destroy failure returns 23 and a
 * transaction failure returns -45.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.DestroyFailureException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import app.bridge2.aB;

/* 
 * Destroys the device local store.
 */
public class DestroyStoreDispatcher extends BaseDispatcher {

	public DestroyStoreDispatcher(Context context) {
		super(aB.a(8711), context);
		addArgument(aB.a(8712), false, ArgType.OBJECT);
	}

	@Override
	public PluginResult execute(Arguments args) throws Throwable {
		// getInstance sits outside the try, and execute declares Throwable, so any failure other
		// than the three caught types propagates to the caller.
		JsonStoreManager storemanager = JsonStoreManager.getInstance(getContext());
		try {
			storemanager.destroy();
		} catch (DestroyFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, 23);
		} catch (StoreNotInitializedException e) {
			// Ignored: the store is not initialized.
		} catch (TransactionFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, -45);
		}
		return new PluginResult(PluginResult.Status.OK, 0);
	}
}
