/*
 * Asks the JsonStoreManager instance for this context to roll back and answers OK with 0. When no
 * transaction is open it returns -42, when the rollback fails -48, and when the store is not open
 * -50. These codes differ from BeginTransactionDispatcher's -41 and -43. dispatch never reads the
 * object argument declared in the constructor, and other exceptions propagate as dispatch declares
 * Throwable.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.store.JsonStoreManager;
import com.ralsalor.jsonstore.exceptions.NoTransactionException;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

import app.bridge2.NativeBridge;

/**
 * Rolls back the current transaction.
 */
public class RollbackTransactionDispatcher extends BaseDispatcher {

	public RollbackTransactionDispatcher(final Context appContext) {
		super(NativeBridge.getString(8876), appContext);

		addArgument(NativeBridge.getString(8877), false, ArgumentType.OBJECT);
	}

	@Override
	public PluginResult dispatch(final DispatchRequest request)
			throws Throwable {

		try {

			JsonStoreManager.getInstance(getContext())
					.rollbackTransaction();
		}
		catch (NoTransactionException e1) {

			return new PluginResult(Status.ERROR, -42);
		}
		catch (TransactionFailureException e1) {

			return new PluginResult(Status.ERROR, -48);
		}
		catch (StoreNotOpenException e) {

			return new PluginResult(Status.ERROR, -50);
		}

		return new PluginResult(Status.OK, 0);
	}
}
