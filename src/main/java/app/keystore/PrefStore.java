package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;

import static app.bridge2.NativeBridge.decode;

/**
 * One private preferences file holds the IV, the wrapped key and the bridge's stored values.
 */
public class PrefStore {
    private SharedPreferences preferences;

    public PrefStore(Context context) {
        this.preferences = context.getSharedPreferences(decode(5834), Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // apply() writes asynchronously and reports no disk error, so putStringChecked's true only
        // means the edit was queued.
        this.preferences.edit().putString(key, value).apply();
    }

    private String getString(String key) {
        // Missing keys return this default. KeyStoreCipher compares the wrapped key against it to
        // detect unfinished setup.
        return this.preferences.getString(key, decode(5835));
    }

    public String getIv() {
        return getString(decode(5837));
    }

    public void setIv(String value) {
        putString(decode(5837), value);
    }

    public boolean putStringChecked(String key, String value) {
        try {
            putString(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getWrappedKey() {
        return getString(decode(5839));
    }

    public void setWrappedKey(String value) {
        putString(decode(5839), value);
    }

    public String getStringByKey(String key) {
        return getString(key);
    }

    public boolean removeKey(String key) {
        try {
            this.preferences.edit().remove(key).apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
