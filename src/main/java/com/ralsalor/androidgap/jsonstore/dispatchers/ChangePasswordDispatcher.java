/*
 * Changes the store password for a user. It reads the old password, the new password and the
 * username, then calls either the store manager's plain or its timed password change, depending on
 * the options object. Success returns OK with 0, an uninitialized store returns -50, and a
 * rejected change returns 24.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.ChangePasswordException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import app.bridge2.aB;

/**
 * Changes the store password, optionally with a timeout.
 */
public class ChangePasswordDispatcher extends BaseDispatcher {

	public ChangePasswordDispatcher(Context context) {
		super(aB.a(8811), context);
		addArgument(aB.a(8812), true, false, ArgType.STRING);

		addArgument(aB.a(8813), true, false, ArgType.STRING);

		addArgument(aB.a(8814), true, true, ArgType.STRING);

		addArgument(aB.a(8815), false, ArgType.OBJECT);
	}

	@Override
	public PluginResult execute(Arguments args) {
		String newPassword = args.getString(aB.a(8813));
		String oldPassword = args.getString(aB.a(8812));
		String username = args.getString(aB.a(8814));
		JSONObject options = args.getJSONObject(aB.a(8815));

		// -1 means no timeout. If the options object is null or lacks the entry, -1 is kept.
		int timeout = -1;
		if (options != null && options.has(aB.a(8820))) {
			// optInt yields 0 for a value that is not a number, so a timeout such as "soon" ends
			// up on the plain path below.
			timeout = options.optInt(aB.a(8820));
		}

		JsonStoreManager storemanager = JsonStoreManager
				.getInstance(getContext());
		try {
			// Only a positive timeout selects the timed call; for example, 0, -1 and a missing
			// entry all use changePassword.
			if (timeout <= 0) {
				storemanager.changePassword(username, oldPassword, newPassword);
			} else {
				storemanager.changePasswordWithTimeout(username, oldPassword, newPassword, timeout);
			}
		} catch (StoreNotInitializedException e) {
			return new PluginResult(PluginResult.Status.ERROR, -50);
		} catch (ChangePasswordException e) {
			return new PluginResult(PluginResult.Status.ERROR, 24);
		}

		return new PluginResult(PluginResult.Status.OK, 0);
	}
}
