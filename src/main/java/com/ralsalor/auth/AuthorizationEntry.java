package com.ralsalor.auth;

import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * An authorization entry from the server: its scope (the key), its token (the value) and when it
 * expires. The token is read under the same field name AuthorizationManager.cacheResponse uses.
 */
public class AuthorizationEntry {

    private final String key;
    private final String value;
    private final long expiresAt;

    public AuthorizationEntry(JSONObject json) {
        // optString yields an empty string for a missing field.
        key = json.optString("scope");
        value = json.optString(NativeBridge.a(7898));
        // An entry without expiresAt never expires.
        expiresAt = json.optLong("expiresAt", Long.MAX_VALUE);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isValid() {
        // expiresAt must be in epoch milliseconds, compared with the device clock.
        return System.currentTimeMillis() < expiresAt;
    }
}
