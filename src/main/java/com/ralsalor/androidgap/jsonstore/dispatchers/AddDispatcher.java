/*
 * Adds one JSON document or an array of them to the collection returned by getCollection, and
 * answers with the number added or an error. The constructor declares a documents argument, which
 * may be an array or an object, and an options object. execute reads both, turns one options flag
 * into AddOptions, and chooses a single or a bulk add by the runtime type of the documents value.
 * A failed add returns the failed documents as an array result, and a store that is not open
 * returns -50.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.ArrayResult;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.api.AddOptions;
import com.ralsalor.jsonstore.api.StoreCollection;
import com.ralsalor.jsonstore.exceptions.AddException;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;
import com.ralsalor.jsonstore.log.JsonStoreUtils;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class AddDispatcher extends CollectionDispatcher {

	public AddDispatcher(final Context appContext) {
		super(NativeBridge.getString(9035), appContext);

		addArgument(NativeBridge.getString(9036), true, ArgumentType.ARRAY,
				ArgumentType.OBJECT);

		addArgument(NativeBridge.getString(9037), false, ArgumentType.OBJECT);
	}

	@Override
	public PluginResult execute(final DispatchRequest request) {

		final JSONObject options = request.getJSONObject(NativeBridge.getString(9037));
		final Object documents = request.getValue(NativeBridge.getString(9036));
		int addCount = 0;

		final AddOptions addOptions = new AddOptions();

		if (options != null) {
			// The flag is inverted: a true option disables AddOptions, and an absent key reads as
			// false, which leaves it enabled. With no options object, setEnabled is never called.
			addOptions.setEnabled(!options.optBoolean(NativeBridge.getString(9040)));
		}

		final StoreCollection collection = getCollection();

		if (collection == null) {
			return new PluginResult(Status.ERROR, -50);
		}

		try {

			// The two instanceof checks are independent. A value of neither type adds nothing and
			// still returns OK with a count of 0.
			if (documents instanceof JSONObject) {

				final JSONObject document = (JSONObject) documents;

				collection.addDocument(document, addOptions);

				addCount = 1;
			}

			if (documents instanceof JSONArray) {

				final List<JSONObject> jsonObjects =
						JsonStoreUtils.toList((JSONArray) documents);

				collection.addDocuments(jsonObjects, addOptions);

				// The count is the length of the input array, for example 3 for a three-element
				// array. It is not a value that addDocuments reports back.
				addCount = ((JSONArray) documents).length();
			}
		}
		catch (AddException e) {

			final JSONArray failedDocs = new JSONArray();

			// Each failed document is copied into a JSONArray so the caller can see which ones
			// were rejected.
			for (final JSONObject failure : e.getFailedDocuments()) {
				failedDocs.put(failure);
			}

			return new ArrayResult(Status.ERROR, failedDocs);
		}
		catch (StoreNotOpenException e) {

			return new PluginResult(Status.ERROR, -50);
		}

		return new PluginResult(Status.OK, addCount);
	}
}
