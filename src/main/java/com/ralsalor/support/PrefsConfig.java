package com.ralsalor.support;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.config.ClientLogger;

/**
 * Stores logger settings in the ClientLogger preferences file and loads them back into
 * ClientLogger.
 */
final public class PrefsConfig {
	/**
	 * Import logger settings from a JSON object
	 * 
	 * @param jsonLoggerSettings
	 *            the JSON object to read settings from
	 * @param context
	 *            the Android context
	 * @throws JSONException
	 */
	public static void importSettings(JSONObject jsonLoggerSettings, Context context) throws JSONException {
		// A missing or null key (or a value that is no array) gives null: the no-overrides branch.
		JSONArray jsonPackageOverrides = jsonLoggerSettings.optJSONArray(NativeBridge.getString(7047));
		if (jsonPackageOverrides == null || jsonPackageOverrides.length() == 0) {
			// With no overrides, stored entries are cleared and the level, enabled flag and
			// overrides are reloaded into ClientLogger.
			loadSettings(context);    // can override existing settings!!!
		} else {
			// Collect the per-package level overrides
			JSONObject jsonPackageDefaults = new JSONObject();
			for (int i = 0; i < jsonPackageOverrides.length(); i++) {
				JSONObject packageOverride = jsonPackageOverrides.getJSONObject(i);
				String packageKey = NativeBridge.getString(7048);
				String levelKey = NativeBridge.getString(7049);
				// An override with no package, or an explicit null one, sets the global level
				// instead of a per-package entry.
				if ((!packageOverride.has(packageKey) || packageOverride.isNull(packageKey)) && packageOverride.has(levelKey)) {
					SharedPreferences settings = context.getSharedPreferences(ClientLogger.prefsName, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					String levelValue = packageOverride.getString(levelKey);

					editor.putString(NativeBridge.getString(7050), levelValue).commit();
				} else if (packageOverride.has(packageKey) && packageOverride.has(levelKey)) {
					String packageValue = packageOverride.getString(packageKey);
					String levelValue = packageOverride.getString(levelKey);

					// A repeated package name keeps the level from the last entry.
					jsonPackageDefaults.put(packageValue, levelValue);
				}
			}
			
			String overridesKey = NativeBridge.getString(7051);
			// The stored overrides are replaced wholesale on every import, so earlier package
			// entries are discarded.
			if(jsonPackageDefaults.length() > 0) {
				context.getSharedPreferences(ClientLogger.prefsName, Context.MODE_PRIVATE).edit().putString(overridesKey, jsonPackageDefaults.toString()).commit();
			} else  {
				context.getSharedPreferences(ClientLogger.prefsName, Context.MODE_PRIVATE).edit().putString(overridesKey, NativeBridge.getString(7052)).commit();
			}
		}
	}
	
	/**
	 * Removes stored logger entries, then reloads the log level, the enabled flag and the
	 * package level overrides from the shared preferences.
	 */
	public static void loadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ClientLogger.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Cleared entries are committed before the reads below, so they are not seen.
		editor.remove(NativeBridge.getString(7053));
		editor.remove(NativeBridge.getString(7054));
		editor.remove(NativeBridge.getString(7055));
		editor.commit();
		
		/* Load logger settings from local storage - default to the logger's default level */
		final String defaultLevel = ClientLogger.defaultLogLevel().toString();
		ClientLogger.LogLevel levelValue = ClientLogger.LogLevel.fromString(settings.getString(NativeBridge.getString(7056), defaultLevel));
		ClientLogger.setLevel(levelValue);
		// The logger counts as enabled when no flag is stored.
		ClientLogger.setLogEnabled(settings.getBoolean(NativeBridge.getString(7057), true));
		try {
			// Invalid stored JSON leaves ClientLogger's current overrides unchanged.
			JSONObject jsonPackageOverrides = new JSONObject(settings.getString(NativeBridge.getString(7058), NativeBridge.getString(7059)));
			ClientLogger.setLevelOverrides(ClientLogger.jsonToLevels(jsonPackageOverrides));
		} catch (JSONException e) {
			/* if exception - ignore - use the defaults */
		}
	}
}
