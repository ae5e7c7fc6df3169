package com.brilatia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import app.bridge.CommandRouter;
import app.bridge2.NativeBridge;
import app.webview.WebBridge;

/**
 * The native WebView plugin (loaded on start): lays a WebView, tagged for MainActivity's back
 * handling, over the Cordova web view as the content frame's second child, hidden until the page
 * loads a URL into it; the command URLs of its page go to CommandRouter. The plugin's actions start
 * the page tasks: a pinned GET or POST load, a cookie fetch (with an optional session start) and a
 * long screenshot saved to the gallery.
 */
public class NativeWebview extends CordovaPlugin {
    private static final String TAG = "NativeWebview";
    private static String appId = "";

    Activity activity;
    View pageView;
    Handler captureDoneHandler;
    Handler otherCaptureDoneHandler;
    String cookieDomain;
    String expectedCookie;
    /**
     * Holds only the latest capture call; a second captureLongScreenshot replaces it before the
     * first is answered.
     */
    private PluginCall captureCall;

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
        // Both capture types answer the capture call once the image is in the gallery.
        Handler.Callback captureDone = new Handler.Callback() {
            public boolean handleMessage(Message message) {
                NativeWebview.this.captureCall.callbackContext.success();
                return true;
            }
        };
        // Both run on the main looper, so success() is called on the UI thread; captureCall must
        // be set before either gets a message.
        this.captureDoneHandler = new Handler(Looper.getMainLooper(), captureDone);
        this.otherCaptureDoneHandler = new Handler(Looper.getMainLooper(), captureDone);
        // Built on the UI thread later; pageView stays null until this runs, so an action arriving
        // earlier finds no view.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                WebView view = new WebView(NativeWebview.this.activity);
                view.getSettings().setJavaScriptEnabled(true);
                // This tag is what MainActivity's back handling looks for.
                view.setTag(NativeBridge.lookup(3513));
                view.setVisibility(View.GONE);
                // The page's commands come as URLs that the router takes over.
                final WebBridge bridge = new WebBridge(NativeWebview.this.activity, view);
                view.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true keeps the WebView from loading the URL itself; false lets
                        // it load.
                        return CommandRouter.getInstance().route(url, bridge);
                    }
                });
                FrameLayout content = NativeWebview.this.activity.findViewById(android.R.id.content);
                // Added after the Cordova view, so it is the second child and drawn over it.
                content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                NativeWebview.this.pageView = view;
                SoftKeyboardResizer.attach(NativeWebview.this.activity);
            }
        });
    }

    /** Actions: loadUrl [url], postUrl [url, body], close, fetchCookies [url, initUrl?], captureLongScreenshot [type]. */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        PluginCall call = new PluginCall(args, callbackContext);
        if (action.equals("loadUrl") || action.equals("postUrl")) {
            final WebView view = (WebView) this.pageView;
            // getString(0) throws JSONException when the URL is missing, so nothing is shown or
            // started.
            UrlLoadTask load = new UrlLoadTask(this, args.getString(0), args.optString(1), call, action.equals("postUrl"), view);
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Shown at once, before the load task has run.
                    view.setVisibility(View.VISIBLE);
                }
            });
            // The load runs on Cordova's thread pool, off the UI thread.
            this.cordova.getThreadPool().execute(load);
        } else if (action.equals("close")) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    NativeWebview.this.pageView.setVisibility(View.GONE);
                    // Answered only after the view is hidden, from the UI thread.
                    callbackContext.success();
                }
            });
        } else if (action.equals("fetchCookies")) {
            // On the pool, since fetchCookies and initSession make blocking network reads.
            this.cordova.getThreadPool().execute(new CookieFetchTask(this, call));
        } else if (action.equals("captureLongScreenshot")) {
            this.captureCall = call;
            final String type = args.optString(0);
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Measured and laid out at the page's full height (its own width), so the slices cover all of it.
                    View page = NativeWebview.this.pageView;
                    page.measure(View.MeasureSpec.makeMeasureSpec(page.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    page.layout(page.getLeft(), page.getTop(), page.getRight(), page.getTop() + page.getMeasuredHeight());
                    // Slices of 1000 px, rounded up: a 2500 px page gives 3 slices, the last 500
                    // px high; a 0 px page gives 0.
                    int stepCount = (page.getMeasuredHeight() + 999) / 1000;
                    // With no slice there is nothing to capture, so the call is failed here.
                    if (stepCount == 0) {
                        NativeWebview.this.captureCall.callbackContext.error("Nothing to capture: the page has no height");
                    } else {
                        // run() is called directly, so the capture starts on the UI thread, not on
                        // the pool.
                        new TileCaptureTask(NativeWebview.this, stepCount, new String[stepCount], type).run();
                    }
                }
            });
        } else {
            // False tells Cordova the action is unknown.
            return false;
        }
        return true;
    }

    void log(String message) {
        Log.d(TAG, message);
    }

    /** Requests the URL over the pinned SSL context; gives the response code, or null when no connection was made. */
    static String testConnection(String url, SSLContext sslContext) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTPS connections get the pinned socket factory; an http URL is requested
            // without it.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            try {
                // disconnect runs after the code is read, even when getResponseCode throws.
                return String.valueOf(connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    void reportConnectionFailure(PluginCall call) {
        call.callbackContext.error("Connection failed: " + call.data.optString(0));
    }

    /** Requests the URL and hands its Set-Cookie headers to the listener. */
    void fetchCookies(URL url, PageResultListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Reading and closing the body completes the request so the headers are there; a
            // status of 400 or more makes getInputStream throw IOException to the caller.
            connection.getInputStream().close();
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            // No Set-Cookie header gives an empty list, so the listener never gets null.
            listener.onResult(url.toString(), cookies == null ? new ArrayList<String>() : cookies);
        } finally {
            connection.disconnect();
        }
    }

    /** Opens initUrl with the cookies stored for url, keeps the cookies it sets, and answers the call with the cookies. */
    void initSession(String initUrl, String url, JSONArray cookies, PluginCall call) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(initUrl).openConnection();
        try {
            // Sends the cookies stored for url, not for initUrl.
            connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            connection.getInputStream().close();
            List<String> setCookieHeaders = connection.getHeaderFields().get("Set-Cookie");
            if (setCookieHeaders != null) {
                for (String cookie : setCookieHeaders) {
                    // Each cookie goes into both cookie stores and into the answer array.
                    CookieManager.getInstance().setCookie(url, cookie);
                    this.webView.getCookieManager().setCookie(url, cookie);
                    cookies.put(cookie);
                }
            }
            // Read after the loop, so it includes the cookies just set.
            this.expectedCookie = CookieManager.getInstance().getCookie(url);
            call.callbackContext.success(cookies);
        } finally {
            connection.disconnect();
        }
    }

    /** Draws the rows top..top+height of the view into a bitmap of its measured width. */
    Bitmap captureRegion(View view, int top, int height) {
        // The width is the measured width; a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting up by top puts the view's row top at the bitmap's row 0; rows outside the
        // bitmap are clipped.
        canvas.translate(0, -top);
        view.draw(canvas);
        return bitmap;
    }

    /** Saves the bitmap as a PNG named by index in the app's cache folder; gives its path. */
    String saveBitmapToFile(Bitmap bitmap, int index) {
        // Names repeat by index, so each capture overwrites the files of the one before.
        File file = new File(this.activity.getCacheDir(), "capture_" + index + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write is only logged; the path is still returned.
            log("Saving " + file + " failed: " + e);
        }
        return file.getPath();
    }

    /** Stacks the slice images, each sliceHeight below the one before, into one bitmap. */
    Bitmap createPageBitmap(String[] paths, int sliceHeight) {
        Bitmap last = BitmapFactory.decodeFile(paths[paths.length - 1]);
        // Height: every slice but the last counts sliceHeight, plus the last one's real height; 3
        // slices with a 500 px last give 1000 * 2 + 500 = 2500.
        Bitmap page = Bitmap.createBitmap(last.getWidth(), sliceHeight * (paths.length - 1) + last.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        for (int i = 0; i < paths.length; i++) {
            canvas.drawBitmap(BitmapFactory.decodeFile(paths[i]), 0, sliceHeight * i, null);
        }
        return page;
    }

    void insertImageToGallery(String path, Context context) {
        MediaStore.Images.Media.insertImage(context.getContentResolver(), BitmapFactory.decodeFile(path), new File(path).getName(), null);
    }

    /** Deletes every file in paths but keepPath. */
    void deleteFiles(String[] paths, String keepPath) {
        for (String path : paths) {
            // Delete results are ignored; a file that cannot be deleted stays.
            if (!path.equals(keepPath)) {
                new File(path).delete();
            }
        }
    }
}
