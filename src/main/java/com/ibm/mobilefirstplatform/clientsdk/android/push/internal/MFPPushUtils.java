package com.ibm.mobilefirstplatform.clientsdk.android.push.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.bridge2.NativeBridge;

/**
 * Static helpers over shared preferences and package reflection; the class holds no instance state
 * of its own.
 */
public class MFPPushUtils extends Activity {
    private static final String PUSH_CLIENT_CLASS_NAME = com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPush.class.getName();

    // Syntactical sugar.  The android API allows a null default_value .
    public static  String getContentFromSharedPreferences(Context context, String key) {
        return context.getSharedPreferences(NativeBridge.lookup(9030), Context.MODE_PRIVATE).getString(key, null);
    }

    public static  String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    // Reads a static int field from a nested class of a class derived from the package name;
    // returns -1 when no nested class has the given simple name
    public static int getResourceId(Context context, String rsubclass, String key) {
        try {
            // The class name is the package name plus a fixed suffix; if no such class exists,
            // ClassNotFoundException is rethrown below.
            Class<?>[] classes = Class.forName(context.getPackageName() + NativeBridge.lookup(9031))
                    .getDeclaredClasses();
            for (int i = 0; i < classes.length; i++) {
                if (classes[i].getSimpleName().equals(rsubclass)) {
                    // getInt(null) reads a static field; a missing or non-static field throws, and
                    // is rethrown as RuntimeException with rsubclass and key in its message.
                    return classes[i].getField(key).getInt(null);
                }
            }
            return -1;
        }  catch (Exception e) {
            throw new RuntimeException(NativeBridge.lookup(9032) + rsubclass + NativeBridge.lookup(9033) + key, e);
        }
    }

    /**
     * Removes the key and commits synchronously; the value read beforehand is discarded and has no
     * effect.
     */
    public static void removeContentFromSharedPreferences(SharedPreferences internalPreferences, String key) {
        SharedPreferences.Editor editor = internalPreferences.edit();
        internalPreferences.getString(key, null);
        editor.remove(key);
        editor.commit();
    }

    /**
     * commit() writes synchronously on the calling thread, so callers see the value persisted once
     * this returns.
     */
    public static void storeContentInSharedPreferences(SharedPreferences internalPreferences, String key,
            int seconds) {
        // Stored as an int, so reading this key with getString throws ClassCastException.
        SharedPreferences.Editor editor = internalPreferences.edit();
        editor.putInt(key, seconds);
        editor.commit();
    }

    public static void storeContentInSharedPreferences(SharedPreferences internalPreferences, String key,
            String value) {
        SharedPreferences.Editor editor = internalPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /*
     * Return true if the string is not null, not zero length and not equal to the excluded value
     */
    public static Boolean validateString(String s) {
        // Null is checked first so isEmpty and equals are never called on a null string.
        return ! (s == null || s.isEmpty() || s.equals(NativeBridge.lookup(9034)));
    }
}
