/*
 * Bridges JavaScript calls to Firebase Analytics: execute compares the action string with three
 * decoded names and routes it to initialization, screen tracking or event logging, returning false
 * for anything else. initAnalytics must run first, because setCurrentScreen and logEvent both call
 * the analytics field it assigns. Event logging turns the JSON parameters into a Bundle on the
 * calling thread and leaves the actual log call to Cordova's thread pool. Screen tracking reads
 * its argument and reports on the UI thread.
 */
package com.bea.plugin.firebaseanalytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class FirebaseAnalyticsPlugin extends CordovaPlugin {

    /**
     * Null until initAnalytics runs; both later actions call through it, so they depend on that
     * call having come first.
     */
    private FirebaseAnalytics analytics;

    private void initAnalytics(JSONArray data, CallbackContext callbackContext) {
        analytics = FirebaseAnalytics.getInstance(this.cordova.getActivity().getApplicationContext());
        callbackContext.success();
    }

    private void logEvent(JSONArray data, final CallbackContext callbackContext) {

        try {
            final String eventName = data.getString(0);
            final JSONObject jsonData = data.getJSONObject(1);
            final Bundle params = new Bundle();
            Iterator<String> iter = jsonData.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonData.get(key);

                // Only Integer and Double values become floats, so 3 is stored as 3.0f. Long,
                // Boolean, nested objects and JSONObject.NULL go through toString, so true is
                // stored as the string "true".
                if(value instanceof Integer || value instanceof Double) {
                    params.putFloat(key, ((Number) value).floatValue());
                } else {
                    params.putString(key, value.toString());
                }
            }

            // The name and parameters are read before this point, so a missing or malformed
            // argument is reported by the outer catch and nothing is queued on the pool.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        analytics.logEvent(eventName, params);
                        callbackContext.success();
                    } catch (Exception ex) {
                        callbackContext.error(ex.getMessage());
                    }
                }
            });

        } catch (Exception ex) {
            callbackContext.error(ex.getMessage());
        }

    }

    private void setCurrentScreen(final JSONArray data,final  CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The argument is read inside the UI runnable, so a bad argument array is
                    // reported from the UI thread rather than thrown out of execute.
                    String screenName = data.getString(0);
                    analytics.setCurrentScreen(cordova.getActivity(), screenName, null);
                    callbackContext.success();
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {

        boolean isValidAction = true;

        if (NativeBridge.decode(6706).equals(action)) {
            initAnalytics(data, callbackContext);
        } else if (NativeBridge.decode(6707).equals(action)) {
            setCurrentScreen(data, callbackContext);
        } else if (NativeBridge.decode(6708).equals(action)) {
            logEvent(data, callbackContext);
        }
        else {
            isValidAction = false;
        }
        return isValidAction;
    }
}
