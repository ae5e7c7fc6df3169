/*
 * Passes a set of security settings from the request to the JsonStoreSecurity instance for this
 * context and answers OK with 0. The constructor declares four string arguments, a boolean, an
 * integer and an object. Each private getter reads one of them by key, and dispatch gathers them,
 * fills in defaults and calls configure once.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.androidgap.jsonstore.security.JsonStoreSecurity;
import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

import app.bridge2.NativeBridge;

public class ConfigureSecurityDispatcher extends BaseDispatcher {

	public ConfigureSecurityDispatcher(final Context appContext) {
		super(NativeBridge.getString(8913), appContext);

		addArgument(NativeBridge.getString(8914), true, false, ArgumentType.STRING);

		addArgument(NativeBridge.getString(8915), true, false, ArgumentType.STRING);

		addArgument(NativeBridge.getString(8916), true, false, ArgumentType.STRING);

		addArgument(NativeBridge.getString(8917), true, true, ArgumentType.STRING);

		addArgument(NativeBridge.getString(8918), true, true,
				ArgumentType.BOOLEAN);

		addArgument(NativeBridge.getString(8919), false, true, ArgumentType.INTEGER);

		addArgument(NativeBridge.getString(8920), false, ArgumentType.OBJECT);

	}

	private String getCollectionName(final DispatchRequest request) {
		return request
				.getString(NativeBridge.getString(8914));
	}

	private String getUserName(final DispatchRequest request) {
		return request
				.getString(NativeBridge.getString(8915));
	}

	private Boolean getUpdate(final DispatchRequest request) {
		return request
				.getBoolean(NativeBridge.getString(8918));
	}

	private String getKey(final DispatchRequest request) {
		return request
				.getString(NativeBridge.getString(8916));
	}

	private String getPassword(final DispatchRequest request) {
		return request
				.getString(NativeBridge.getString(8917));
	}

	@Override
	public PluginResult dispatch(final DispatchRequest request)
			throws Throwable {

		final String collectionName = getCollectionName(request);
		final String username = getUserName(request);
		final String key = getKey(request);
		final String password = getPassword(request);
		// The update flag may be null, which reads as false.
		final boolean update = Boolean.TRUE.equals(getUpdate(request));

		// A missing timeout falls back to 10000. There is no range check, so 0 or a negative value
		// is passed on as given.
		Integer timeout = request.getInteger(NativeBridge.getString(8919));

		if (timeout == null) {
			timeout = 10000;
		}

		// Note the argument order: password comes before username and key, unlike the order in
		// which they were read. Exceptions from configure are not caught and leave dispatch.
		JsonStoreSecurity.getInstance(getContext()).configure(
				collectionName, password, username, key, update, timeout);

		return new PluginResult(Status.OK, 0);
	}
}
