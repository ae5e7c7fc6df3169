package com.ralsalor.common.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's identity for the server: its id and what it is.
 */
public final class SecurityManager {

    private static final SecurityManager instance = new SecurityManager();

    private String deviceId;

    private SecurityManager() {
    }

    public static SecurityManager getInstance() {
        return instance;
    }

    /**
     * The device's Android id, kept once read.
     */
    public synchronized String getDeviceId(Context context) {
        // Read once; later calls return the kept id, whatever context they pass.
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null until getDeviceId has run; JSONObject.put with null removes the key, so deviceId is
        // then absent.
        json.put("deviceId", deviceId);
        json.put("model", Build.MODEL);
        json.put("os", "android");
        json.put("osVersion", Build.VERSION.RELEASE);
        return json;
    }
}
