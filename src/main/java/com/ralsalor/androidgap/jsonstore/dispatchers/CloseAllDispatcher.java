/*
 * Closes every open collection through the shared store manager. Each failure type is mapped to
 * its own error code: -42 for a close-all failure, -43 for a failed transaction and -50 for an
 * uninitialized store. Success returns OK with 0.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.CloseAllFailureException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import app.bridge2.aB;

public class CloseAllDispatcher extends BaseDispatcher {

	public CloseAllDispatcher(Context context) {
		super(aB.a(8718), context);
		addArgument(aB.a(8719), false, ArgType.OBJECT);
	}

	@Override
	public PluginResult execute(Arguments args) {
		try {
			// Only the three exception types caught below become error results; any other runtime
			// exception from getInstance or closeAll propagates out of execute.
			JsonStoreManager storemanager = JsonStoreManager.getInstance(getContext());
			storemanager.closeAll();
		} catch (CloseAllFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, -42);
		} catch (TransactionFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, -43);
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		}

		return new PluginResult(PluginResult.Status.OK, 0);
	}
}
