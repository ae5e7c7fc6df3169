package com.ralsalor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.aB;
import com.ralsalor.common.security.SecurityManager;
import com.ralsalor.crypto.StringCipher;
import com.ralsalor.fileutils.FileUtils;

/**
 * Class for reading the application settings from the properties file and the shared preferences.
 */
public class RalsalorSettings {
	private Properties properties = new Properties();
	private SharedPreferences prefs = null;
	private static RalsalorSettings instance;
	private Context context;
	private String deviceId;
	private StringCipher crypto;
	private boolean enabled = false;
	private boolean ready = false;
	private String appName;
	private long timeOffset;
	private String filesDir;
	private String cacheDir;

	private RalsalorSettings(Context context) {
		String environment = aB.a(5356);
		String urlKey = aB.a(5357);
		String defaultName = aB.a(5358);
		// This check runs before anything else, so a BOM-prefixed file stops construction before
		// any field is set.
		if (hasUtf8Bom(context)) {
			throw new RuntimeException(aB.a(5376));
		}
		try {
			// Loading happens only after the BOM check, so a BOM-prefixed asset fails with a clear
			// error instead of being read with a corrupted first key.
			try (InputStream in = context.getAssets().open(aB.a(5359))) { properties.load(in); }
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Add the application package name to the properties.
			properties.setProperty(aB.a(5360), packageInfo.packageName);
			// Add the application version to the properties.
			properties.setProperty(aB.a(5361), defaultName + packageInfo.versionName);
			properties.setProperty(aB.a(5362), aB.a(5363));
			prefs = context.getSharedPreferences(aB.a(5364), Context.MODE_PRIVATE);
			this.context = context;
			this.appName = defaultName;
			this.filesDir = context.getFilesDir().getAbsolutePath();
			this.cacheDir = FileUtils.getFilesDirectory(context).getAbsolutePath();
			deviceId = Settings.Secure.getString(context.getContentResolver(), aB.a(5365));
			// The cipher is keyed on the device id, so values encrypted on one device can only be
			// decrypted with that same id.
			crypto = new StringCipher(deviceId);
            String url = properties.getProperty(urlKey);
            if (url != null && !url.isEmpty()) { 
	            // Break down the url into its parts
	            try {
	                String protocol, host, relativePath;
	                int port;
	                URL urlObj = new URL(url);
	                protocol = urlObj.getProtocol();
	                host = urlObj.getHost();
	                port = urlObj.getPort();
	                // URL.getPort returns -1 when the URL names no port. In that case 443 is used
	                // for the protocol matched at the next line and 80 for any other, so the
	                // stored port is always a concrete number.
	                if (port == -1){
	                	if (protocol.equals(aB.a(5366))){
	                		port = 443;
	                	} else {
	                		port = 80;
	                	}
	                }
	                relativePath = urlObj.getPath();
	                // getPath returns an empty string for a URL with no path, such as one ending
	                // right after the host. That case is rejected, because the substring below
	                // needs at least the leading slash.
	                if (relativePath == null || relativePath.isEmpty()){
	                	throw new RuntimeException(aB.a(5372));
	                }
	                // This drops the leading slash so the path can be put back into the format
	                // string. For example, "/app/api" becomes "app/api".
	                relativePath = relativePath.substring(1, relativePath.length());
	                //Add the protocol to the properties
	                properties.setProperty(aB.a(5367), protocol);
	                //Add the host name to the properties
	                properties.setProperty(aB.a(5368) , host);
	                //Add the port to the properties
	                properties.setProperty(aB.a(5369) , String.valueOf(port));
	                //Add the environment to the properties
	                properties.setProperty(aB.a(5370) , environment);
	                //Add the server url to the properties
	                url = String.format(aB.a(5371), protocol, host, port, relativePath, environment);
	                // The configured url is overwritten with the normalized form. Later reads of
	                // this key see the rebuilt url with an explicit port and the environment
	                // added.
	                properties.setProperty(urlKey, url);
	            } catch (MalformedURLException ex) {
	                throw new RuntimeException(aB.a(5373));
	            }
            }
            
            // Without a configured url an application id is required
            if (url == null && (getAppId() == null || getAppId().isEmpty())) {
                throw new RuntimeException(aB.a(5374));
            }
			
		} catch (IOException e) {
			// An unreadable properties asset is turned into an unchecked exception, so the
			// singleton is never half-built.
			throw new RuntimeException(aB.a(5375));
		} catch (PackageManager.NameNotFoundException e) {
			//This will never happen as we're trying to get the package info of our own package.
			throw new Error(e);
		}
	}

	/**
	 * Checks if the provided file has a UTF-8 BOM mark.
	 * @param context Application context
	 * @return <code>true</code> if the resource starts with UTF-8 BOM
	 */
	private boolean hasUtf8Bom(Context context) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5379));
		try (InputStream in = context.getAssets().open(aB.a(5359));
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, aB.a(5381)))) {
			// The mark allows a reset after peeking at the first character. The stream is decoded
			// with the charset given on the line above, so a BOM arrives as the single char
			// U+FEFF.
			reader.mark(4);
			if ( '\uFEFF' == reader.read() ) {
				ClientLogger.exit(getClass().getSimpleName(), aB.a(5379));
				return true;
			}
			reader.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5379));
		return false;
	}

	/**
	 * Initialize the settings singleton.
	 * @param context Application context
	 */
	synchronized public static void initialize(Context context) {
		// Storing the application context keeps the singleton from holding an Activity. Only the
		// first call builds the instance, and later calls with other contexts are ignored.
		if (instance == null) instance = new RalsalorSettings(context.getApplicationContext());
	}

	private String getAppId() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5382));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5382));
		return properties.getProperty(aB.a(5383)).trim();
	}

	private String getRealm() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5384));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5384));
		return properties.getProperty(aB.a(5385)).trim();
	}

	private String getServerName() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5386));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5386));
		return properties.getProperty(aB.a(5387)).trim();
	}

	private String buildUrl() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5388));
		String url = properties.getProperty(aB.a(5357));
		// A configured server url takes priority over every other setting. Only the suffix is
		// appended, and the parts assembled below are not consulted.
		if (url != null && ! url.isEmpty() ) {
			url = url + aB.a(5390);
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5388));
			return url;
		}
		String realm = getServerName();
		// When the server name matches the first string, the realm decides whether the url is
		// adapter based. An adapter-based url leaves the realm out.
		boolean adapterBased = aB.a(5391).equalsIgnoreCase(realm);
		if (adapterBased) {
			realm = getRealm();
			adapterBased = aB.a(5392).equals(realm);
		}
		String emptyValue = aB.a(5393);
		String realmString = emptyValue;
		if (!FileUtils.isNullOrEmpty(getRealm()) && ! adapterBased) {
			realmString = aB.a(5394) + getRealm();
		}
		String separator = aB.a(5395);
		String prefixString = emptyValue;
		// The path prefix is used only when a server name exists and the prefix is not just the
		// separator. A bare separator would otherwise add an empty path segment.
		if (!FileUtils.isNullOrEmpty(getServerName()) && ! (separator.equals(getPathPrefix()))) {
			prefixString = getPathPrefix();
		}
		url = String.format(aB.a(5396), getServerName(), getAppId(), realmString, prefixString);
		
		// Remove a trailing separator from the url
		if (url.endsWith(separator)) {
			url = url.substring(0, url.length() - 1);
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5388));
		return url;
	}

	private String getPathPrefix() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5397));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5397));
		return properties.getProperty(aB.a(5398)).trim();
	}
	
	/**
	 * Returns a reference to the singleton RalsalorSettings instance.
	 * @return Reference to the RalsalorSettings instance.
	 */
	public static RalsalorSettings getInstance() {
		// Callers must call initialize first. Before that, every access fails here.
		if (instance == null) {
			throw new IllegalStateException(aB.a(5399));
		}
		return instance;
	}

	/**
	 * Returns the server's protocol from the server URL.  
	 * @return String containing the protocol such as "https" or "http".
	 */
	public String getProtocol() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5400));
		// The protocol is taken from the effective server url first. The properties value is used
		// only when that url is null or malformed.
		String url = getServerUrl();
		if (url != null) {
			try {
				URL urlObj = new URL(url);
				ClientLogger.exit(getClass().getSimpleName(), aB.a(5400));
				return urlObj.getProtocol();
			} catch (MalformedURLException e) {
				//ignore error we will have to fall back
			}
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5400));
		return properties.getProperty(aB.a(5367)).trim();
	}

	/**
	 * Returns a JSONObject containing the protocol version.
	 * @return The JSONObject
	 * @throws JSONException
	 */
	public JSONObject getJsonInfo() throws JSONException{
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5402));
		JSONObject info = new JSONObject();
        info.put(aB.a(5403), getProtocolVersion());
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5402));
        return info;
	}
	
	/**
	 * Returns the server URL, either the one stored on registration or one built from the properties.
	 * @return String containing the server URL.
	 */
	public String getServerUrl() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5404));
		// An unregistered app always gets a freshly built url. After registration, the stored url
		// wins, and the built one is used only when none was stored.
		if (!isRegistered()) {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5404));
			return buildUrl();
		}
		String url = prefs.getString(aB.a(5405), null);
		if (url != null) {
		    ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5404));
			return url;
		} else {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5404));
			return buildUrl();
		}
	}

	/**
	 * Returns the context path of the application on the server.
	 * @return String containing the context path.
	 */
	public String getContextPath() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5406));
		String serverUrl = getServerUrl();
		//If a url is configured in the properties, use the context property.
		String productionUrl = properties.getProperty(aB.a(5357));
		String contextKey = aB.a(5408);
		// When a url is configured, the context property is returned with the suffix, and the
		// server url is ignored. The parsed url path is the next choice, and the raw context
		// property is the last.
		if (productionUrl != null && ! productionUrl.isEmpty() ) {
		    String context = properties.getProperty(contextKey);
		    ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5406));
		    return context + aB.a(5409);
		}
		//Otherwise, get the context path from the servers url.
		if (serverUrl != null) {
			try {
				URL urlObj = new URL(serverUrl);
				ClientLogger.exit(getClass().getSimpleName(), aB.a(5406));
				return urlObj.getPath();
			} catch (MalformedURLException e) {
				//ignore error we will have to fall back
			}
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5406));
		return properties.getProperty(contextKey).trim();
	}

	/**
	 * Returns the environment variable as a string.
	 * @return The environment variable
	 */
	public String getEnvironment() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5410));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5410));
		return properties.getProperty(aB.a(5411));
	}
	
	/**
	 * Returns the base name for files storage, built from the security prefix.
	 * @return The base name.
	 */
	public String getBaseName() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5412));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5412));
		return getSecurityPrefix()+aB.a(5413);
	}

	/**
	 * Returns the base URL of the application. 
	 * @return Application base URL
	 */
	public String getBaseUrl() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5414));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5414));
		return aB.a(5415) + getBaseName();
	}
	
	/**
	 * Returns the locale setting from the properties.
	 * @return The locale as a string value.
	 */
	public String getLocale() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5416));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5416));
		return properties.getProperty(aB.a(5417));
	}
	
	/**
	 * Returns the stored boolean setting. 
	 * @return The stored value, <code>false</code> if none is stored.
	 */
	public boolean isEnabled() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5418));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5418));
		return prefs.getBoolean(aB.a(5419), false);
	}

	/**
	 * Indicates whether debug mode is on or not.
	 * @return <code>true</code> if debug mode is on, and <code>false</code> otherwise.
	 */
	public boolean isDebug() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5420));
		String debug = getPreference(aB.a(5421));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5420));
		// A missing preference gives null, which Boolean.valueOf turns into false.
		return Boolean.valueOf(debug);
	}

	/**
	 * Indicates whether the secure flag is set in the preferences.
	 * @return <code>true</code> if the flag is set, and <code>false</code> otherwise.
	 */
	public boolean isSecure() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5422));
		String secure = getPreference(aB.a(5423));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5422));
		return Boolean.valueOf(secure);
	}

	/**
	 * Indicates whether the application is configured for dev mode.
	 * @return <code>true</code> if dev mode is configured, and <code>false</code> otherwise.
	 */
	public boolean isDevMode() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5424));
		String devMode = properties.getProperty(aB.a(5425));
		// Only the expected value, after trimming and ignoring case, enables dev mode. A missing
		// property means false.
		if (devMode == null || !devMode.trim().equalsIgnoreCase(aB.a(5426))) {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5424));
			return false;
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5424));
		return true;
	}

	/**
	 * Attempt to read a value from the settings shared preferences, as a long.
	 * @param key Name of the value to be read.
	 * @return The value as a long or <code>0</code> if no value exists with the provided key.
	 */
	public long getLong(String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5427));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5427));
		// An absent key reads as 0, which callers cannot tell apart from a stored 0.
		return prefs.getLong(key, 0);
	}

	/**
	 * Attempt to read a <code>String</code> value from shared preferences.
	 * @param prefsName Name of the shared preference file.
	 * @param key Name of the value to be read.
	 * @return The value <code>String</code> or <code>null</code> if no value exists with the provided key.
	 */
	public String getPrefString(String prefsName, String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5428));
		SharedPreferences p = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5428));
		return p.getString(key, null);
	}

	/**
	 * Attempt to read an encrypted <code>String</code> value from shared preferences.
	 * @param prefsName Name of the shared preference file.
	 * @param key Name of the value to be read.
	 * @return The decrypted value <code>String</code> or <code>null</code> if no value exists with the provided key.
	 */
	public String getDecryptedPrefString(String prefsName, String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5429));
		String pref = getPrefString(prefsName, key);
		// Null is passed through without touching the cipher, so a missing key yields null instead
		// of an error.
		if (pref != null) {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5429));
			return crypto.decrypt(pref);
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5429));
		return pref;
	}

	/**
	 * Attempt to read a credential from the application's encrypted credentials preferences.
	 * @param key Name of the value to be read
	 * @return The credential as a <code>String</code> or <code>null</code> if no value exists with the provided key
	 */
	public String getCredential(String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5430));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5430));
		return getDecryptedPrefString(aB.a(5491), key);
	}
	
	/**
	 * Attempt to read an encrypted <code>String</code> value from the secure shared preferences file.
	 * @param key Name of the value to be read.
	 * @return The decrypted value <code>String</code> or <code>null</code> if no value exists with the provided key.
	 */
	public String getSecureValue(String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5432));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5432));
		return getDecryptedPrefString(aB.a(5488), key);
	}

	
	/**
	 * Attempt to read a <code>String</code> value from the preferences file.
	 * @param key Name of the value to be read.
	 * @return The value <code>String</code> or <code>null</code> if no value exists with the provided key.
	 */
	public String getPreference(String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5434));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5434));
		return getPrefString(aB.a(5493), key);
	}

	/**
	 * Removes a value from the preferences file.
	 * 
	 * @param key Name of the value to be removed.
	 */
	public void clearPreference(String key) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5436));
		SharedPreferences.Editor editor = context.getSharedPreferences(aB.a(5493), Context.MODE_PRIVATE).edit();
		editor.remove(key);
		// commit writes synchronously, so the removal is on disk when this returns.
		editor.commit();
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5436));
	}

	/**
	 * Sets a boolean setting value. 
	 * @param enabled The value to be stored.
	 */
	public void setBooleanSetting(boolean enabled) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5438));
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(aB.a(5439), enabled);
		editor.commit();
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5438));
	}

	/**
	 * Sets a <code>boolean</code> setting value
	 * @param enabled The value of the flag.  
	 */
	public void setFlag(boolean enabled) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5440));
		putSetting(aB.a(5441), Boolean.toString(enabled));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5440));
	}

	/**
	 * Sets the ready state for the application.
	 * @param ready Set to true when the app is ready to process.
	 */
	public void setReady(boolean ready) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5442));
		this.ready = ready;
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5442));
	}

    public void storeSessionTimestamp(long timestamp) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5443));
        putLongPref(aB.a(5444), timestamp);
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5443));
    }

    /**
     * Clears all setting in the settings shared preferences file.
     */
    public void clearAll() {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5445));
		SharedPreferences.Editor editor = context.getSharedPreferences(aB.a(5446), Context.MODE_PRIVATE).edit();
		// This clears every key in that preferences file, not only the keys this class writes.
		editor.clear();
		editor.commit();
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5445));
    }

    public void setEnabled(boolean enabled) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5447));
		this.enabled = enabled;
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5447));
	}

    public void setResourcesChecksum(String checksum) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5448));
    	putSetting(aB.a(5449), checksum);
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5448));
    }

    private int getProtocolVersion(){
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5378));
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5378));
    	// The version is fixed at 1, so every JSON built here carries the same value.
    	return 1;
    }
    public String getToken() {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5450));
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5450));
        // The preference name is the second argument and the properties name is the first.
        return getConfigValue(aB.a(5451), aB.a(5452));
    }
    
    /**
     * Reads a value from the settings shared preferences, falling back to the properties file.
     * 
     * @param propertyName Name of the value in the properties file.
     * @param preferenceName Name of the value in the shared preferences.
     * @return The value, or <code>null</code> if neither source has one.
     */
    private String getConfigValue(String propertyName, String preferenceName) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5377));
    	// A value in the shared preferences overrides the one in the properties file. The
    	// properties value is used only when no preference is stored.
    	String val = prefs.getString(preferenceName, null);
    	if (val == null) {
    		val = (String) properties.get(propertyName);
    	}
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5377));
    	return val;
    }
    
    
    /**
     * Sets session time offset.
     * @param value Time offset.
     */
    public void setTimeOffset(long value) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5453));
        // Only the in-memory offset changes here. storeSessionTimestamp persists a value separately, and
        // that value is not read back into this field.
        timeOffset = value;
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5453));
    }

    /**
     * Returns the session time offset set by setTimeOffset.
     */
    public long getTimeOffset() throws JSONException {
        return timeOffset;
    }

    /**
     * Returns the state set by setEnabled: whether offline login is enabled.
     */
    public boolean isOfflineLoginEnabled() {
        return enabled;
    }

    public URL getFullUrl() {
        ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5454));
    	try {
    		ClientLogger.exit(getClass().getSimpleName(), aB.a(5454));
    		// The server url, token and fixed parts are joined by plain concatenation. A null
    		// token becomes the text "null" in the url.
    		return new URL(getServerUrl() + aB.a(5455) + getToken() +aB.a(5456));
    	} catch (MalformedURLException e) {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5454));
    		// A malformed result is rethrown unchecked, with the cause message appended.
    		throw new RuntimeException(aB.a(5457) + e.getMessage(), e);
    	}
    }

    /**
     * Sets the logged in flag to true and stores the username in a preference.
     * @param account The current account.
     */
    public void setLoggedInUser(String account) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5458));
        // The logged-in flag is written before the account name, and each write commits on its
        // own.
        setLoggedIn(true);
        putSetting(aB.a(5459), account);
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5458));
    }
    
	/**
	 * Returns the full base URL of the application. 
	 * @return Application full base URL
	 */
	public String getFullBaseUrl() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5460));
		String appName = getAppName();
		// An app name that already starts with either prefix is treated as a complete url and
		// returned unchanged.
		if(appName.startsWith(aB.a(5461)) || appName.startsWith(aB.a(5462))){
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5460));
			return appName;
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5460));
		// Otherwise the name is appended to the base url, which depends on isSecure through
		// getSecurityPrefix.
		return getBaseUrl()+aB.a(5463)+appName;
	}
	
    /**
     * Returns true if the application is registered, otherwise false.
     * @return True or false.
     */
	public boolean isRegistered() {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5464));
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5464));
        // Boolean.valueOf yields false for a missing (null) value or any text other than "true",
        // ignoring case.
        return Boolean.valueOf(prefs.getString(aB.a(5465), null));
    }

	/**
	 * Returns path to cache directory
	 * @return Cache directory path
	 */
	public String getCacheDir(){
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5466));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5466));
		return cacheDir;
	}

	/**
	 * Sets the logged in state for the application.
	 * @param loggedIn Set to true when the app is logged in, false otherwise.
	 */
	 public void setLoggedIn(boolean loggedIn) {
		 ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5467));
		 putSetting(aB.a(5467), Boolean.toString(loggedIn));
	     ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5467));
	 }

	/**
	 * Returns path to cache directory with a suffix appended
	 * @return Cache directory path
	 */
	public String getCacheDirPath() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5468));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5468));
		return cacheDir+aB.a(5469);
	}
	
	public void putLongPref(String key, long value) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5470));
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5470));
    }
	
    
    public JSONObject toJsonWithDevice() throws JSONException {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5471));
    	JSONObject jsonObject = new JSONObject();
		// This reads through the singleton field, which is the same object as this once it has
		// been initialized.
		jsonObject.put(aB.a(5472), instance.getPackageName());
		jsonObject.put(aB.a(5473), aB.a(5474));
		jsonObject.put(aB.a(5475), instance.getDeviceToken());
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5471));
		return jsonObject;
    }
    
	public void putStringPref(String prefsName, String key, String value) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5476));
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5476));
    }

    public String getDeviceToken() {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5477));
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5477));
        return getConfigValue(aB.a(5478), aB.a(5479));
    }

    public void putEncryptedPref(String prefsName, String key, String value) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5480));
        // A null value is stored as-is, not encrypted, matching the null pass-through on read.
        putStringPref(prefsName, key, value != null? crypto.encrypt(value) : value); 
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5480));
    }


    public JSONObject getDeviceJson() throws JSONException {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5481));
    	// The security manager's JSON is used as the base, and the package, device token and
    	// protocol version are added on top, replacing any keys with the same names.
    	JSONObject jsonObject = SecurityManager.getInstance().toJson();
		jsonObject.put(aB.a(5482), instance.getPackageName());
		jsonObject.put(aB.a(5483), aB.a(5484));
		jsonObject.put(aB.a(5485), instance.getDeviceToken());
		jsonObject.put(aB.a(5486), getProtocolVersion());
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5481));
		return jsonObject;
    }

    public void putSecureValue(String key, String value) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5487));
        putEncryptedPref(aB.a(5488), key, value);
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5487));
    }

    /**
     * Return the current application time.
     * @return Current application time in milliseconds
     */
    public long getCurrentTime() {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5489));
    	ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5489));
        // The stored offset shifts the device clock. For example, an offset of -2000 makes this
        // return the system time minus two seconds.
        return System.currentTimeMillis() + timeOffset;
    }

    public void putEncryptedValue(String key, String value) {
    	ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5490));
        putEncryptedPref(aB.a(5491), key, value);
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5490));
    }

    /**
     * Sets a preference value
     * @param key Name of the value to be stored.
     * @param value The value to be stored.
     */
	public void putSetting(String key, String value) {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5492));
		putStringPref(aB.a(5493), key, value);
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5492));
	}
    
	public String getPropertyOrDefault() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5494));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5494));
		// The second argument is returned only when the key is absent. A key that is present but
		// empty is returned as an empty string.
		return properties.getProperty(aB.a(5495), aB.a(5496));
	}

	/**
	 * Returns the server's host from the server URL.
	 * @return The host name.
	 */
	public String getHost() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5497));
		String url = getServerUrl();
		if (url != null) {
			try {
				URL urlObj = new URL(url);
				ClientLogger.exit(getClass().getSimpleName(), aB.a(5497));
				return urlObj.getHost();
			} catch (MalformedURLException e) {
				//ignore error we will have to fall back
			}
		}
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5497));
		return properties.getProperty(aB.a(5368)).trim();
	}
	
	/**
	 * Returns the time stamp of the last session.
	 * @return The timestamp of the last session.
	 */
	public long getSessionTimestamp() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5499));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5499));
		return getLong(aB.a(5444));
	}

	
	/**
	 * Returns the secret setting from the properties.
	 * @return The secret as a string.
	 */
	public String getSecret() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5501));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5501));
		return properties.getProperty(aB.a(5502));
	}

	/**
	 * Get the prefix string for all shared preference file names
	 * @return The cache directory when secure, otherwise a fixed prefix.
	 */
	public String getSecurityPrefix() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5503));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5503));
		// When the secure flag is set, file names are rooted in the cache directory. Otherwise
		// they use the fixed prefix.
		return isSecure()? getCacheDir() : aB.a(5504);
	}

	/**
	 * Returns the user visible application name.
	 * In case the name can not be obtained from the resources a default name will be returned.
	 * @return Application name or a default name
	 */
    public String getAppName() {
        ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5505));
        // The name is resolved from resources only while it still holds the placeholder. A
        // resolved name is cached in the field for later calls.
        if (appName.equals(aB.a(5506))) {
            Resources res = context.getResources();
            String pkgName = context.getPackageName();
            int resId = res.getIdentifier(aB.a(5507), aB.a(5508), pkgName);
            try (XmlResourceParser parser = context.getResources().getXml(resId)) {
                // The parser starts before the document, so one next() is needed before reading
                // the first event type.
                parser.next();
                for (int eventType = parser.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; 
                		eventType = parser.next()) {
                    // Every matching start tag overwrites the name, so the last match in the
                    // document wins.
                    if (eventType == XmlResourceParser.START_TAG && parser.getName().equals(aB.a(5509))) {
                        appName = parser.getAttributeValue(null, aB.a(5510));
                    }
                }
                // When no tag supplied a name, the fixed default is used so the placeholder is not
                // returned.
                if (appName.equals(aB.a(5506)))
                    appName = aB.a(5511);
            } catch (Exception e) {
                e.getMessage();
                e.printStackTrace();
            }
        }
        ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5505));
        return appName;
    }

    /**
     * Returns the names of the files excluded from the checksum, set in the properties file.
     * @return The excluded file names as a <code>String</code> array or <code>null</code> if no value was set in the properties file.
     */
    public String[] getExcludedFiles(){
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5512));
    	String excludedFiles = properties.getProperty(aB.a(5513));
    	String[] excludedFilesArray;
    	if (excludedFiles != null){
    		// The value is normalized before splitting, so the array holds one entry per listed
    		// file name. A missing property returns null, not an empty array.
    		excludedFiles = excludedFiles.replaceAll(aB.a(5514), aB.a(5515));
    		excludedFilesArray = excludedFiles.split(aB.a(5516));
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5512));
    		return excludedFilesArray;
    	} else {
			ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5512));
    		return null;
    	}
    }

    /**
	 * Returns the application package name.
	 * @return Application package name.
	 */
	public String getPackageName() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5517));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5517));
		return context.getPackageName();
	}
	
	/**
	 * Returns the channel setting from the properties.  
	 * @return The channel property.
	 */
	public String getChannel() {
		ClientLogger.enter(RalsalorSettings.class.getSimpleName(), aB.a(5518));
		ClientLogger.exit(RalsalorSettings.class.getSimpleName(), aB.a(5518));
		return properties.getProperty(aB.a(5519));
	}
	
}
