package com.bea.plugin.beanativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import app.bridge2.NativeBridge;
import app.diagnostics.CrashHandler;
import app.diagnostics.LogRecorder;
import com.bea.ccbapp.PluginHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.lingala.zip4j.ZipFile;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaNativeUtilsTest {
    /**
     * Sends args as JSON array text and waits the harness's default 10 s for the first result.
     */
    private static PluginResult call(PluginHarness app, int action, String args) {
        return app.await(app.exec("BeaNativeUtils", NativeBridge.lookup(action), args));
    }

    /** The bytes of the file that the next started chooser shares, read as the chosen app reads them. */
    private static byte[] shared(Application context) throws Exception {
        // The started activity is the chooser. The share intent is inside it as EXTRA_INTENT, and
        // its EXTRA_STREAM is opened through the resolver, as the receiving app would.
        Intent share = shadowOf(context).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return context.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
    }

    @Test
    public void imageIsFetchedFromTheServerThenFoundCachedAndTheCacheCleared() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A valid 2x2 PNG, so the server returns real image bytes.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // Port 0 lets the system pick a free loopback port.
        server.start(InetAddress.getLoopbackAddress(), 0);
        try {
            PluginHarness app = PluginHarness.start();
            String args = new JSONArray().put(server.url("/logo.png").toString()).toString();
            assertTrue(call(app, 7448, args).getStrMessage().startsWith(NativeBridge.lookup(7428)));
            // Only the first call reached the server.
            assertEquals(1, server.getRequestCount());
            // The same URL asked again answers true after the fetch above.
            assertEquals("true", call(app, 7450, args).getMessage());
            File inCache = new File(new File(app.activity.getExternalCacheDir(), NativeBridge.lookup(7429)), "image");
            // createNewFile returns false if the file exists, so this also shows the name was free
            // before the clear.
            assertTrue(inCache.createNewFile());
            assertEquals(NativeBridge.lookup(843), call(app, 7452, "[]").getStrMessage());
            assertFalse(inCache.exists());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void appNameAndTheFixedRepliesAndAnUnknownAction() {
        PluginHarness app = PluginHarness.start();
        assertEquals("ccbapp", call(app, 7449, "[]").getStrMessage());
        assertEquals(NativeBridge.lookup(7425), call(app, 7454, "[]").getStrMessage());
        assertEquals(NativeBridge.lookup(7444) + "x", call(app, 7446, "[\"x\"]").getStrMessage());
        // An action number no handler matches answers INVALID_ACTION rather than throwing.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call(app, 1, "[]").getStatus());
    }

    @Test
    public void crashIsWrittenByTheAppsHandlerAndShared() throws Exception {
        PluginHarness app = PluginHarness.start();
        // The app's handler, behind the SDK logger's when this process started the SDK first
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The singleton keeps its context in a private field; rebinding it makes the log land
        // under this test's files dir.
        Field bound = CrashHandler.class.getDeclaredField("context");
        bound.setAccessible(true);
        Application context = app.activity.getApplication();
        bound.set(CrashHandler.getInstance(context), context); // one handler a process, bound to its first app; each test has a new app
        // tok 6920 is added to the folder's path after the folder is made: under tokens it names another one
        File folder = new File(context.getFilesDir(), NativeBridge.getString(6919) + NativeBridge.getString(6920));
        folder.mkdirs();
        // Called directly, so the test thread keeps running after the crash is handled.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = new String(Files.readAllBytes(new File(folder, NativeBridge.getString(6921)).toPath()));
        assertTrue(log.contains("IllegalStateException: boom"));
        assertEquals(NativeBridge.lookup(2526), call(app, 7447, "[]").getStrMessage());
        // The shared stream must equal the written log exactly.
        assertEquals(log, new String(shared(context)));
        // peekNextStartedActivity above left the chooser in place; getNextStartedActivity removes
        // it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void logsAreSharedAsAnEncryptedZipAndCleared() throws Exception {
        PluginHarness app = PluginHarness.start();
        // Recording stops at the hidden logcat command (tok 1857/1858), so the test writes the day's log
        // in the recorder's folder (its path ends with tok 6972, which start() does not make).
        File folder = new File(app.activity.getFilesDir(), NativeBridge.getString(6983) + NativeBridge.getString(6972));
        assertTrue(folder.mkdirs());
        SimpleDateFormat day = new SimpleDateFormat(NativeBridge.getString(6970));
        long now = System.currentTimeMillis();
        for (long time : new long[] {now, now + 1000}) { // the token pattern changes every second
            String name = NativeBridge.getString(1855) + day.format(new Date(time)) + NativeBridge.getString(1856);
            Files.write(new File(folder, name).toPath(), "log line".getBytes());
        }
        assertEquals(NativeBridge.lookup(2517), call(app, 7451, "[]").getStrMessage());
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(NativeBridge.getString(6977)));
        // Exactly one archive, however many log files went into it.
        assertEquals(1, zips.length);
        assertTrue(new ZipFile(zips[0]).isEncrypted());
        // Equal lengths show the whole encrypted zip is what gets shared.
        assertEquals(zips[0].length(), shared(app.activity.getApplication()).length);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.activity.getApplication()).getNextStartedActivity().getAction());
        assertEquals(NativeBridge.lookup(2528), call(app, 7453, "[]").getStrMessage());
        // The folder itself stays but is emptied, zip included.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void logRecorderStartedAgainWithoutStopGoesOn() {
        PluginHarness app = PluginHarness.start(); // MainApplication has started the recorder
        // A second start on the running recorder must leave the clear below answering as usual.
        LogRecorder.getInstance().start(app.activity.getApplication());
        assertEquals(NativeBridge.lookup(2528), call(app, 7453, "[]").getStrMessage());
    }
}
