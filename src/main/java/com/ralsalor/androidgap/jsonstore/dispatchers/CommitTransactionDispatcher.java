package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.store.JsonStoreManager;
import com.ralsalor.jsonstore.exceptions.NotInTransactionException;
import com.ralsalor.jsonstore.exceptions.StoreNotReadyException;
import com.ralsalor.jsonstore.exceptions.TransactionException;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

/**
 * Commits the current transaction; its errors are those RollbackTransactionDispatcher gives for a rollback.
 */
public class CommitTransactionDispatcher extends BaseDispatcher {

	public CommitTransactionDispatcher(final Context appContext) {
		// No arguments are declared, so anything passed is ignored by parse.
		super("commitTransaction", appContext);
	}

	@Override
	public PluginResult dispatch(final DispatchRequest request)
			throws Throwable {

		try {

			JsonStoreManager.getInstance(getContext())
					.commitTransaction();
		}
		catch (NotInTransactionException e1) {

			// -42 means no transaction was running, -48 means the commit failed, and -50 means the
			// store was not ready.
			return new PluginResult(Status.ERROR, -42);
		}
		catch (TransactionException e1) {

			return new PluginResult(Status.ERROR, -48);
		}
		catch (StoreNotReadyException e) {

			return new PluginResult(Status.ERROR, -50);
		}

		return new PluginResult(Status.OK, 0);
	}
}
