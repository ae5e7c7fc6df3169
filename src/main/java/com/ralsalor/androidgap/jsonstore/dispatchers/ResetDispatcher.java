/*
 * Removes one named collection, or resets the whole store when no usable name is given. Deletion,
 * transaction, key-request and key-generation failures map to 25, -46, -18 and -19; all but the
 * transaction failure are logged first. Success returns OK with 0.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.DeleteDatabaseException;
import com.ralsalor.jsonstore.exceptions.InvalidKeyRequestException;
import com.ralsalor.jsonstore.exceptions.KeyGenerationException;
import com.ralsalor.jsonstore.exceptions.TransactionFailureException;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import app.bridge2.aB;

/*
 * Removes a single collection, or resets the whole store when no collection name is given.
 */
public class ResetDispatcher extends BaseDispatcher{

	public ResetDispatcher(Context context) {
		super(aB.a(8660), context);
		addArgument(aB.a(8661), false, ArgType.STRING);

		addArgument(aB.a(8662), false, ArgType.OBJECT);
	}

	@Override
	public PluginResult execute(Arguments args)  {
		String collectionName = args.getString(aB.a(8661));
		
		try {
			// Only the four exception types below are turned into results; any other runtime
			// exception from the manager propagates out of execute.
			JsonStoreManager storemanager = JsonStoreManager.getInstance(getContext());
			// The single-collection path needs a name that is non-null, non-empty and not equal to
			// aB.a(8664) ignoring case. A null name, an empty string or that value all fall
			// through to reset. The null test comes first, so equalsIgnoreCase and length are
			// never called on null.
			if (collectionName != null && !collectionName.equalsIgnoreCase(aB.a(8664)) && collectionName.length() > 0) {
				storemanager.removeCollection(collectionName);
			} else {
				storemanager.reset();
			}
		} catch (DeleteDatabaseException e) {
			Logger.error(aB.a(8667), e);
			return new PluginResult(PluginResult.Status.ERROR, 25);
		} catch (TransactionFailureException e) {
			return new PluginResult(PluginResult.Status.ERROR, -46);
		} catch (InvalidKeyRequestException e) {
			Logger.error(aB.a(8666), e);
			return new PluginResult(PluginResult.Status.ERROR, -18);
		} catch (KeyGenerationException e) {
			Logger.error(aB.a(8665), e);
			return new PluginResult(PluginResult.Status.ERROR, -19);
		}
		
		return new PluginResult(PluginResult.Status.OK, 0);
		
	}

}
