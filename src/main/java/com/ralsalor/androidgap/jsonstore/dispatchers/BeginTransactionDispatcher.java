/*
 * Starts a transaction on the JsonStoreManager instance for this context and maps the outcome to a
 * plugin result. Success gives OK with 0. A transaction already in progress gives -41, a failed
 * start gives -43, and a store that is not open gives -50. dispatch never reads the object
 * argument declared in the constructor.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.store.JsonStoreManager;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;
import com.ralsalor.jsonstore.exceptions.TransactionInProgressException;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

import app.bridge2.NativeBridge;

/**
 * Begins a transaction through the store manager.
 */
public class BeginTransactionDispatcher extends BaseDispatcher {

	public BeginTransactionDispatcher(final Context appContext) {
		super(NativeBridge.getString(8911), appContext);

		addArgument(NativeBridge.getString(8912), false, ArgumentType.OBJECT);
	}

	@Override
	public PluginResult dispatch(final DispatchRequest request)
			throws Throwable {

		try {

			// No collection is looked up here; the call goes straight to the manager obtained from
			// the context. Any exception not caught below propagates, as dispatch declares
			// Throwable.
			JsonStoreManager.getInstance(getContext())
					.beginTransaction();
		}
		catch (TransactionInProgressException e) {

			return new PluginResult(Status.ERROR, -41);
		}
		catch (TransactionFailureException e1) {

			return new PluginResult(Status.ERROR, -43);
		}
		catch (StoreNotOpenException e) {

			return new PluginResult(Status.ERROR, -50);
		}

		return new PluginResult(Status.OK, 0);
	}
}
