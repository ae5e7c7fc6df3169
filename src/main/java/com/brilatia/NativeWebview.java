package com.brilatia;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

import app.bridge2.NativeBridge;

/**
 * The native WebView plugin (loaded on start): lays a WebView, tagged for MainActivity's back
 * handling, over the Cordova web view as the content frame's second child, hidden until a page
 * task shows it.
 */
public class NativeWebview extends CordovaPlugin {
    private static final String TAG = "NativeWebview";
    private static String appId = "";

    Activity activity;
    View pageView;
    Handler renderErrorHandler;
    Handler loadErrorHandler;
    String cookieDomain;
    String expectedCookie;

    /** One call from the page: its arguments and the callback that answers it. */
    static class PluginCall {
        final JSONArray data;
        final CallbackContext callbackContext;

        PluginCall(JSONArray data, CallbackContext callbackContext) {
            this.data = data;
            this.callbackContext = callbackContext;
        }
    }

    /** Gets the cookies that a page sent back. */
    interface PageResultListener {
        void onResult(String url, List<String> cookies);
    }

    public static String getAppId() {
        return appId;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.activity = cordova.getActivity();
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                WebView view = new WebView(NativeWebview.this.activity);
                view.setTag(NativeBridge.lookup(3513));
                view.setVisibility(View.GONE);
                FrameLayout content = NativeWebview.this.activity.findViewById(android.R.id.content);
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                NativeWebview.this.pageView = view;
            }
        });
    }

    void log(String message) {
        Log.d(TAG, message);
    }
}
