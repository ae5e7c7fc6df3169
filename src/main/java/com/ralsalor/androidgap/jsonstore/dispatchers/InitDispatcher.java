/*
 * Opens a collection in the JSON store under the name from getCollectionName. Its search fields
 * are built from the request, and its store options come from an optional options object. execute
 * reads the options with defaults, records the callback id in the shared callbackId field, and
 * hands the built collection and its StoreOptions to initCollections. initCollections attaches a
 * sync listener unless the policy is SYNC_NONE, opens the collection through JsonStoreManager, and
 * returns OK with 1 if it was already open, OK with 0 otherwise, or a negative error code.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.bridge.RalsalorBridge;
import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.store.JsonStoreManager;
import com.ralsalor.jsonstore.api.StoreCollection;
import com.ralsalor.jsonstore.api.StoreOptions;
import com.ralsalor.jsonstore.api.SyncListener;
import com.ralsalor.jsonstore.api.SyncPolicy;
import com.ralsalor.jsonstore.exceptions.DeprecationException;
import com.ralsalor.jsonstore.exceptions.EncryptionFailedException;
import com.ralsalor.jsonstore.exceptions.InvalidCollectionException;
import com.ralsalor.jsonstore.exceptions.InvalidSearchFieldException;
import com.ralsalor.jsonstore.exceptions.ProvisionFailedException;
import com.ralsalor.jsonstore.exceptions.SyncException;
import com.ralsalor.jsonstore.types.SearchFieldType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class InitDispatcher extends CollectionDispatcher {

	/**
	 * The event name of the latest request; initCollections hands its value to that request's sync
	 * listener, so a later request does not change where earlier listeners fire.
	 */
	String callbackId = NativeBridge.getString(8951);

	public InitDispatcher(Context context) {
		super(NativeBridge.getString(8950), context);

		addArgument(NativeBridge.getString(8952), true, ArgumentType.OBJECT);

		addArgument(NativeBridge.getString(8953), true, false, ArgumentType.OBJECT);
	}

	/**
	 * Builds a StoreCollection that is not yet open. Each field of the object argument declared
	 * first becomes a search field, and each field of the options' fields object becomes an
	 * additional search field; with no fields object the additional set is empty. An unknown type
	 * name makes SearchFieldType.valueOf throw IllegalArgumentException, which execute answers
	 * with -1.
	 */
	private StoreCollection buildCollection(final String name,
			final DispatchRequest request, final JSONObject fields)
			throws Throwable {

		Map<String, SearchFieldType> specificFieldsWithTypes = null;
		Map<String, SearchFieldType> defaultFieldsWithTypes =
				parseFieldTypes(request.getJSONObject(NativeBridge.getString(8952)));

		if (fields != null) {
			specificFieldsWithTypes = parseFieldTypes(fields);
		}
		else {
			specificFieldsWithTypes = new HashMap<String, SearchFieldType>();
		}

		final StoreCollection collection = new StoreCollection(name);

		/* Default fields */
		for (final String key : defaultFieldsWithTypes.keySet()) {

			final SearchFieldType type = defaultFieldsWithTypes.get(key);

			collection.setSearchField(key, type);
		}

		/* Fields given in the options, applied after the default ones */
		for (final String key : specificFieldsWithTypes.keySet()) {

			final SearchFieldType type = specificFieldsWithTypes.get(key);

			collection.setAdditionalSearchField(key, type);
		}

		return collection;
	}

	private PluginResult initCollections(final StoreCollection collection,
			final StoreOptions collectionContext)
			throws JSONException {

		final JsonStoreManager jsonStoreManager = JsonStoreManager
				.getInstance(getContext());
		final String eventName = callbackId;

		try {

			// The single collection is wrapped in a list because openCollections takes a list.
			final List<StoreCollection> collections = new LinkedList<StoreCollection>();

			collections.add(collection);

			// With SYNC_NONE no listener is set, so no sync events are fired for this collection.
			if (collectionContext.getSyncPolicy() != SyncPolicy.SYNC_NONE) {

				collectionContext.setSyncListener(new SyncListener() {

					@Override
					public void onFailure(SyncException cause) {

						JSONObject resultData = new JSONObject();
						// A JSONException while filling the result is only printed. The event
						// still fires with whatever entries were put before the failure.
						try {

							resultData.put(NativeBridge.getString(2660),
									NativeBridge.getString(2661));

							// The cause's message is appended to a fixed prefix; a null message
							// appends the text null.
							resultData.put(NativeBridge.getString(2662),
									NativeBridge.getString(2663) + cause
											.getMessage());

						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// Sends the failure to the callback id of the request that opened the collection.
						RalsalorBridge.getExistingInstance().fireEvent(eventName, resultData);

					}

					@Override
					public void onSuccess(JSONObject response) {

						JSONObject resultData = new JSONObject();
						try {

							resultData.put(NativeBridge.getString(2664),
									NativeBridge.getString(2665));

							// response.get throws JSONException when the key is absent. That
							// exception is caught below, and the event fires without this entry.
							resultData.put(NativeBridge.getString(2666),
									response.get(NativeBridge.getString(2667)));
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// getExistingInstance is called when the callback runs, not when the
						// listener is created.
						RalsalorBridge.getExistingInstance().fireEvent(eventName, resultData);

					}
				});
			}

			jsonStoreManager.openCollections(collections, collectionContext);

			// wasAlreadyOpen is read after openCollections, which separates a fresh open (0) from
			// a collection that was already open (1).
			if (collection.wasAlreadyOpen()) {
				return new PluginResult(Status.OK, 1);
			}

			return new PluginResult(Status.OK, 0);
		}
		catch (InvalidSearchFieldException e) {

			logger.error(NativeBridge.getString(8958), e);

			return new PluginResult(Status.ERROR, -1);
		}
		catch (InvalidCollectionException e) {

			logger.error(NativeBridge.getString(8957), e);

			return new PluginResult(Status.ERROR, -3);
		}
		catch (EncryptionFailedException e) {

			return new PluginResult(Status.ERROR, -2);
		}
		catch (DeprecationException e) {

			return new PluginResult(Status.ERROR, -6);
		}
		catch (ProvisionFailedException e) {

			return new PluginResult(Status.ERROR, -44);
		}
		catch (Throwable e) {

			logger.error(NativeBridge.getString(8955), e);

			final String message = e.getMessage();

			if ((message != null) && message.contains(NativeBridge.getString(8956))) {

				return new PluginResult(Status.ERROR, -3);
			}

			return new PluginResult(Status.ERROR, -1);
		}
	}

	/**
	 * Writes the chosen options to the debug log. The fields and username are logged as given,
	 * while the server URL counts as unset when it is either null or equal to one fixed string.
	 */
	private void logOptions(final JSONObject fieldsWithTypes,
			final boolean markDirty, final String serverUrl, final String username) {

		logger.debug(NativeBridge.getString(8959) + fieldsWithTypes);
		logger.debug(NativeBridge.getString(8960) + markDirty);
		logger.debug(NativeBridge.getString(8961) + username);
		// The value itself is never logged, only whether it is set
		logger.debug(NativeBridge.getString(8962) +
				((serverUrl == null) || NativeBridge.getString(8963).equals(serverUrl) ? NativeBridge
						.getString(8965) : NativeBridge.getString(8964)));
	}

	/**
	 * Maps each key of the object to the SearchFieldType named by its string value. The value is
	 * upper-cased with the English locale, so a lower-case type name matches the constant of the
	 * same name without locale-specific case rules. An object with no keys has null names and
	 * yields an empty map.
	 */
	private Map<String, SearchFieldType> parseFieldTypes(final JSONObject fieldsWithTypes)
			throws JSONException {

		final Map<String, SearchFieldType> fieldTypes = new HashMap<String, SearchFieldType>();

		final JSONArray fieldNames = fieldsWithTypes.names();

		if (fieldNames != null) {

			final int amountOfFields = fieldNames.length();

			for (int i = 0; i < amountOfFields; i++) {

				final String fieldname = fieldNames.getString(i);

				final SearchFieldType type = SearchFieldType.valueOf(fieldsWithTypes
						.getString(fieldname).toUpperCase(Locale.ENGLISH));

				fieldTypes.put(fieldname, type);
			}
		}

		return fieldTypes;
	}

	@Override
	public PluginResult execute(final DispatchRequest request)
			throws Throwable {

		SyncPolicy syncPolicy = SyncPolicy.SYNC_NONE;
		final JSONObject options = request.getJSONObject(NativeBridge.getString(8953));
		// 10000 applies when options is null, and it is also optInt's default when the key is
		// missing.
		int timeout = 10000;
		final String defaultValue = NativeBridge.getString(8967);
		boolean markDirty = false;
		JSONObject fields;
		String serverUrl;
		String username;
		String clearOn;
		boolean extra;
		String password;

		if (options != null) {

			fields = options.optJSONObject(NativeBridge.getString(8968));

			markDirty = options.optBoolean(NativeBridge.getString(8969), false);

			// serverUrl, clearOn and callbackId all default to the same string, defaultValue, when
			// their keys are absent.
			serverUrl = options.optString(NativeBridge.getString(8970), defaultValue);

			username = options.optString(NativeBridge.getString(8971),
					NativeBridge.getString(8972));

			password = options.optString(NativeBridge.getString(8973),
					null);

			extra = options
					.optBoolean(NativeBridge.getString(8974), false);

			timeout = options.optInt(NativeBridge.getString(8975), 10000);

			final String syncPolicyPrefix = NativeBridge.getString(8976);
			final int defaultOrdinal = syncPolicy.ordinal();
			final String syncPolicyKey = NativeBridge.getString(8977);
			final String syncPolicyText = syncPolicyPrefix +
					options.optInt(syncPolicyKey, defaultOrdinal);

			// The policy arrives as an ordinal that indexes SyncPolicy.values(), and an absent key
			// keeps SYNC_NONE's ordinal. An ordinal outside the enum's range throws
			// ArrayIndexOutOfBoundsException, which is not caught in execute.
			syncPolicy = SyncPolicy.values()[options
					.optInt(syncPolicyKey, syncPolicy
							.ordinal())];

			clearOn = options.optString(NativeBridge.getString(8978), defaultValue);

			// Options are logged only when an options object was given.
			logOptions(fields, markDirty, serverUrl, username);
		}
		else {
			// Without options, each setting is null or false, the timeout stays 10000 and the
			// policy stays SYNC_NONE.
			fields = null;
			password = null;
			serverUrl = null;
			username = null;
			clearOn = null;
			extra = false;
		}

		/* Try to open the store and return the result */
		try {

			final StoreCollection collection =
					buildCollection(getCollectionName(), request, fields);

			final StoreOptions collectionContext =
					new StoreOptions(username);

			collectionContext.setServerUrl(serverUrl);

			collectionContext.setMarkDirty(markDirty);

			collectionContext.setExtra(extra);

			collectionContext.setPassword(password);

			collectionContext.setTimeout(timeout);

			collectionContext.setSyncPolicy(syncPolicy);

			final String syncPolicyDescription = NativeBridge.getString(8979) + syncPolicy;

			collectionContext.setClearOn(clearOn);

			// The shared field is written just before initCollections reads it. Without options it
			// falls back to the same default string.
			callbackId = (options != null) ? options.optString(NativeBridge.getString(8980), defaultValue) : defaultValue;

			return initCollections(collection, collectionContext);
		}
		catch (IllegalArgumentException e) {

			logger.error(NativeBridge.getString(8981), e);

			return new PluginResult(Status.ERROR, -1);
		}

	}
}
