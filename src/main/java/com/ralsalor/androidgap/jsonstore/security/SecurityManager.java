package com.ralsalor.androidgap.jsonstore.security;

import android.content.Context;

/**
 * Answers whether a user has store credentials.
 */
public class SecurityManager {

	private static SecurityManager instance;

	private final Context context;

	private SecurityManager(Context context) {
		this.context = context;
	}

	public static synchronized SecurityManager getInstance(Context context) {
		if (instance == null) {
			instance = new SecurityManager(context);
		}
		return instance;
	}

	public boolean hasCredentials(String user) {
		// True as soon as a record exists for the user. The password is not checked.
		return SecureKeyStore.getInstance(context).isKeyAvailable(user);
	}
}
