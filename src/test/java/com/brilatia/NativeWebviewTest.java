package com.brilatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bea.ccbapp.PluginHarness;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import app.bridge2.NativeBridge;

/** loopback.p12: a self-signed certificate for 127.0.0.1, made with keytool for these tests. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebviewTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A new app per test, built when JUnit creates the test instance.
     */
    private final PluginHarness app = PluginHarness.start();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private View page() {
        // Child 1 of the content frame is taken as the plugin's web view, so the order in which
        // views are added matters.
        return ((android.widget.FrameLayout) app.activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    @Test
    public void loadShowsTheWebViewWithScriptsOnAndStopsAtThePinnedContextsHiddenProtocol() throws Exception {
        // loadUrl with no arguments leaves the view hidden.
        app.exec("NativeWebview", "loadUrl", "[]");
        assertEquals(View.GONE, page().getVisibility());
        // No request reaches the server, since the task ends before connecting.
        server.start();
        String call = app.exec("NativeWebview", "postUrl", "[\"" + server.url("/page") + "\",\"a=1\"]");
        // SslCertificateHelper.java:33 asks SSLContext for protocol tok 9714: the task ends there.
        assertNull(app.await(call, 500));
        assertEquals(View.VISIBLE, page().getVisibility());
        assertTrue(((WebView) page()).getSettings().getJavaScriptEnabled());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void testConnectionAnswersOnlyOverTheTrustedCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(getClass().getResourceAsStream("loopback.p12"), "password".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "password".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        // false: HTTPS is served directly, not through a tunnel proxy.
        server.useHttps(serverContext.getSocketFactory(), false);
        server.enqueue(new MockResponse());
        server.start();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store holds only the server's own certificate, so this context accepts exactly
        // this server.
        trust.init(store);
        SSLContext pinned = SSLContext.getInstance("TLS");
        pinned.init(null, trust.getTrustManagers(), null);
        String url = "https://127.0.0.1:" + server.getPort() + "/";
        assertEquals("200", NativeWebview.testConnection(url, pinned));
        KeyStore empty = KeyStore.getInstance("PKCS12");
        // An empty store trusts nothing, so the handshake fails and testConnection answers null.
        empty.load(null, null);
        trust.init(empty);
        SSLContext other = SSLContext.getInstance("TLS");
        other.init(null, trust.getTrustManagers(), null);
        assertNull(NativeWebview.testConnection(url, other));
    }

    @Test
    public void fetchCookiesStoresAndReportsThem() throws Exception {
        // MockWebServer starts itself on the url() call below.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=1"));
        String url = server.url("/login").toString();
        PluginResult result = app.await(app.exec("NativeWebview", "fetchCookies", "[\"" + url + "\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // keepCallback is set, so the same id can receive later results.
        assertTrue(result.getKeepCallback());
        JSONObject reply = new JSONObject(result.getMessage());
        assertEquals("sid=1", reply.getJSONArray(NativeBridge.getString(1374)).getString(0));
        assertEquals(url, reply.getString(NativeBridge.getString(1377)));
        // The cookie is also stored in the WebView cookie manager for that URL.
        assertEquals("sid=1", CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void fetchCookiesReportsAFailedConnection() throws Exception {
        server.start();
        String url = server.url("/").toString();
        // Shut down after taking the URL, so the call meets a refused connection.
        server.shutdown();
        PluginResult result = app.await(app.exec("NativeWebview", "fetchCookies", "[\"" + url + "\"]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("\"" + NativeBridge.getString(616) + "\"", result.getMessage());
    }

    @Test
    public void captureAnswersAnErrorWhileHiddenThenTakesTheWholePageAsOneGalleryImage() {
        String type = "[\"" + NativeBridge.getString(8506) + "\"]";
        // Asked while the web view is still GONE, the capture answers an error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.await(app.exec("NativeWebview", "captureLongScreenshot", type)).getStatus());
        View page = page();
        page.setVisibility(View.VISIBLE);
        // The page asks for 2500 px but is measured shorter, so a whole-page capture must reach
        // beyond what is laid out on screen.
        page.setMinimumHeight(2500);
        shadowOf(Looper.getMainLooper()).idle();
        int width = page.getMeasuredWidth();
        assertTrue(page.getMeasuredHeight() < 2500);
        assertEquals(PluginResult.Status.OK.ordinal(), app.await(app.exec("NativeWebview", "captureLongScreenshot", type)).getStatus());
        assertEquals(1, shadowOf(app.activity.getContentResolver()).getInsertStatements().size());
        Bitmap image = BitmapFactory.decodeFile(new File(app.activity.getCacheDir(), "capture_0.png").getPath());
        assertEquals(width, image.getWidth());
        assertEquals(2500, image.getHeight());
        // No second file, so the page was saved as a single image.
        assertFalse(new File(app.activity.getCacheDir(), "capture_1.png").exists());
    }

    @Test
    public void thePageShiftedAboveTheKeyboardGoesBackWhenTheKeyboardClosesAfterChangingHeight() {
        View page = page();
        page.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // The touch at y 400 lies below the 300 px left visible, so opening the keyboard shifts
        // the page up.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        // The window stays 470 px high; the keyboard leaves 300 px visible, then 250, then closes.
        for (int visible : new int[] {300, 250, 470}) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visible);
            page.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        // The margin returns to 0 even though the visible height changed twice while the keyboard
        // was open.
        assertEquals(0, ((FrameLayout.LayoutParams) page.getLayoutParams()).topMargin);
    }
}
