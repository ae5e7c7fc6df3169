package com.ralsalor.androidgap.jsonstore.security;

import android.content.Context;

/**
 * Sets up a user's store key ahead of opening the store, as opening with a password does.
 */
public class JsonStoreSecurity {

	private static JsonStoreSecurity instance;

	private final Context context;

	private JsonStoreSecurity(Context context) {
		this.context = context;
	}

	/**
	 * The first context given is kept. Later calls return that instance whatever context they
	 * pass.
	 */
	public static synchronized JsonStoreSecurity getInstance(Context context) {
		if (instance == null) {
			instance = new JsonStoreSecurity(context);
		}
		return instance;
	}

	/** Keeps the key (a new one when null) under the password, unless the user has one already. */
	public void configure(String collection, String password, String user, String key, boolean update, int iterations)
			throws Exception {
		SecureKeyStore keyStore = SecureKeyStore.getInstance(context);
		// A user who has a key already keeps it. Configuring again changes neither that key nor
		// its password.
		if (!keyStore.isKeyAvailable(user)) {
			// The salt is a fresh random hex string of 32 characters.
			keyStore.storeKey(password, user, key, RandomGenerator.randomString(32), update, iterations);
		}
	}
}
