package com.ralsalor.androidgap.jsonstore.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalor.http.CipherUtil;

import org.json.JSONObject;

/**
 * Each user's store key, kept in private preferences wrapped with a key derived from the user's
 * password, with the salt and iteration count of that derivation.
 */
public class SecureKeyStore {

	private static final String SALT = "salt";
	private static final String ITERATIONS = "iterations";
	private static final String KEY = "key";

	private static SecureKeyStore instance;

	private final SharedPreferences prefs;

	private SecureKeyStore(Context context) {
		// Private mode keeps the preferences file to this app. Each user's record is stored under
		// the user name.
		prefs = context.getSharedPreferences(SecureKeyStore.class.getName(), Context.MODE_PRIVATE);
	}

	/**
	 * The first context given is kept for every later call.
	 */
	public static synchronized SecureKeyStore getInstance(Context context) {
		if (instance == null) {
			instance = new SecureKeyStore(context);
		}
		return instance;
	}

	public boolean isKeyAvailable(String user) {
		// A user has a key as soon as any record exists under that name.
		return prefs.contains(user);
	}

	/** Wraps the secret (a new random key when null) with the password and keeps it for the user. */
	public void storeKey(String password, String user, String secret, String salt, boolean update, int iterations)
			throws Exception {
		if (secret == null) {
			secret = CipherUtil.randomHexString(32);
		}
		String wrappingKey = CipherUtil.deriveKeyString(password, salt, iterations, 32);
		// Salt and iteration count are stored next to the wrapped key, so unlockKey can derive the
		// same wrapping key later.
		JSONObject record = new JSONObject().put(SALT, salt).put(ITERATIONS, iterations)
				.put(KEY, CipherUtil.encrypt(wrappingKey, secret));
		// commit writes synchronously, so the record is stored before storeKey returns.
		prefs.edit().putString(user, record.toString()).commit();
	}

	public String unlockKey(String password, String user) throws Exception {
		// Expects a stored record for the user. Check isKeyAvailable first.
		JSONObject record = new JSONObject(prefs.getString(user, null));
		String wrappingKey = CipherUtil.deriveKeyString(password, record.getString(SALT), record.getInt(ITERATIONS), 32);
		return CipherUtil.decrypt(wrappingKey, record.getJSONObject(KEY));
	}

	public String getSalt(String user) throws Exception {
		return new JSONObject(prefs.getString(user, null)).getString(SALT);
	}
}
