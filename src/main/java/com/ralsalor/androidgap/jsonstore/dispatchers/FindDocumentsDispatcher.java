/*
 * Looks up documents in the collection from getCollection and returns the matches as an array
 * result. execute reads the query and the options, derives a single flag from the options, builds
 * FindOptions from the same options object, and then calls findDocument or findDocuments. Each
 * failure is printed and mapped to an error code: the exception's own code for document errors,
 * -50 for a store that is not open, and -51 for an invalid query part or a cast mismatch.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.ArrayResult;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.api.FindOptions;
import com.ralsalor.jsonstore.api.StoreCollection;
import com.ralsalor.jsonstore.exceptions.DocumentException;
import com.ralsalor.jsonstore.exceptions.InvalidQueryPartException;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;
import com.ralsalor.jsonstore.log.JsonStoreUtils;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * Runs one query object or an array of them and returns the documents found.
 */
public class FindDocumentsDispatcher extends CollectionDispatcher {

	public FindDocumentsDispatcher(final Context appContext) {
		super(NativeBridge.getString(8905), appContext);

		addArgument(NativeBridge.getString(8906), true, ArgumentType.ARRAY,
				ArgumentType.OBJECT);

		addArgument(NativeBridge.getString(8907), false, ArgumentType.OBJECT);
	}

	@Override
	public PluginResult execute(final DispatchRequest request) {

		final Object query = request.getValue(NativeBridge.getString(8906));

		final JSONObject options = request.getJSONObject(NativeBridge.getString(8907));

		boolean single = false;
		if (options != null) {
			// single stays false both when the key is absent and when options is null.
			single = options.optBoolean(NativeBridge.getString(8910),
					false);
		}

		final StoreCollection collection = getCollection();
		if (collection == null) {
			return new PluginResult(Status.ERROR, -50);
		}

		// FindOptions is built even when options is null, in which case its constructor receives
		// null.
		final FindOptions findOptions = new FindOptions(options);

		List<JSONObject> found;

		try {
			// When single is set and the query is an array, the JSONObject cast throws
			// ClassCastException, which is answered as an invalid query below.
			if (single || query instanceof JSONObject) {

				final JSONObject queryJSON = (JSONObject) query;
				found = collection.findDocument(queryJSON, findOptions);
			} else {

				// At this point the query is not a JSONObject. If it is not a JSONArray either,
				// this cast throws ClassCastException, which also ends in -51.
				final List<JSONObject> queryList = JsonStoreUtils.toList((JSONArray) query);

				found = collection.findDocuments(queryList, findOptions);
			}
		}
		catch (DocumentException e) {

			e.printStackTrace();
			return new PluginResult(Status.ERROR, e.getErrorCode());
		}

		catch (StoreNotOpenException e) {

			e.printStackTrace();
			return new PluginResult(Status.ERROR, -50);
		}
		catch (InvalidQueryPartException | ClassCastException e) {

			e.printStackTrace();
			return new PluginResult(Status.ERROR, -51);
		}

		// found is assigned on every path that reaches this line, because each catch returns.
		return new ArrayResult(Status.OK, JsonStoreUtils.toJsonArray(found));
	}
}
