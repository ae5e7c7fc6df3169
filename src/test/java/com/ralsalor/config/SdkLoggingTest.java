package com.ralsalor.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge2.NativeBridge;
import app.bridge2.aB;

/** The SDK's start, logging, log settings and analytics, as the app's start sets them up. */
@RunWith(RobolectricTestRunner.class)
public class SdkLoggingTest {

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** All that the log files (log suffix 5139, analytics 5138) hold, after waiting for text. */
    private static String logs(String suffix, String expected) throws Exception {
        // ClientLogger's stored context locates the files, which sit in the parent of the files
        // directory.
        Context app = (Context) field(ClientLogger.class, "appContext", null);
        long end = System.currentTimeMillis() + 5000;
        StringBuilder all = new StringBuilder();
        // Logging is written off the test thread. The loop rereads every matching file until the
        // text appears or 5 s pass, and returns what it has either way.
        while (System.currentTimeMillis() < end && all.indexOf(expected) < 0) {
            all.setLength(0);
            for (File file : FileUtils.getFilesDirectory(app).getParentFile().listFiles()) {
                if (file.isFile() && file.getName().contains(NativeBridge.decode(suffix.equals("log") ? 5139 : 5138))) {
                    all.append(new String(Files.readAllBytes(file.toPath())));
                }
            }
            Thread.sleep(20);
        }
        return all.toString();
    }

    @Test
    public void theAppStartsTheSdkLoggerAndShipsTheSettingsAsset() throws Exception {
        assertTrue(ChallengeHandlerRegistry.getInstance() != null);
        Properties settings = new Properties();
        // The settings asset must be packaged, and its server entry must point at the local host.
        settings.load(RuntimeEnvironment.getApplication().getAssets().open(aB.a(5359)));
        assertTrue(settings.getProperty(aB.a(5357)).startsWith("http://127.0.0.1"));
    }

    @Test
    public void entriesAtOrAboveTheLevelAreWrittenAndOverridesApply() throws Exception {
        // Overrides are cleared first so a map left by another test does not apply.
        ClientLogger.setLevelOverrides(new HashMap<>());
        ClientLogger.setLevel(ClientLogger.LogLevel.WARN);
        ClientLogger logger = ClientLogger.getInstance("test.level");
        logger.logInfo("below-warn");
        logger.logError("at-error");
        String written = logs("log", "at-error");
        assertTrue(written.contains("at-error"));
        assertFalse(written.contains("below-warn"));

        HashMap<String, ClientLogger.LogLevel> overrides = new HashMap<>();
        overrides.put("test.override", ClientLogger.LogLevel.DEBUG);
        ClientLogger.setLevelOverrides(overrides);
        ClientLogger.getInstance("test.override").logDebug("override-debug");
        // Once an override map is set, a logger not listed in it writes nothing, not even at
        // ERROR.
        logger.logError("unlisted-error");
        written = logs("log", "override-debug");
        assertTrue(written.contains("override-debug"));
        assertFalse(written.contains("unlisted-error"));
        // The map is cleared so later tests log under the plain level.
        ClientLogger.setLevelOverrides(new HashMap<>());
    }

    @Test
    public void analyticsEventsAreLoggedWithoutBlockedKeys() throws Exception {
        // The second key is one the analytics log drops, so its value must not appear in the file.
        JSONObject properties = new JSONObject().put("kept-key", "v1").put(NativeBridge.decode(5260), "secret-value");
        Analytics.log("event-one", properties);
        String written = logs("analytics", "event-one");
        assertTrue(written.contains("kept-key"));
        assertFalse(written.contains("secret-value"));
    }

    @Test
    public void theActivityLifecycleStartsAndEndsASession() throws Exception {
        // This reads by reflection the lifecycle callbacks instance the SDK holds.
        Application.ActivityLifecycleCallbacks callbacks = (Application.ActivityLifecycleCallbacks)
                field(Class.forName(Analytics.class.getName() + "$LifecycleCallbacks"), "instance", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        callbacks.onActivityStarted(activity);
        callbacks.onActivityResumed(activity);
        assertTrue(logs("analytics", NativeBridge.getString(261)).contains(NativeBridge.getString(261)));
        callbacks.onActivityPaused(activity);
        // The session end runs after a delay on the main looper, and idling 600 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(logs("analytics", NativeBridge.getString(245)).contains(NativeBridge.getString(245)));
    }

    /** Remote logging (switched on by the server's config) still lets periodic file uploads finish. */
    @Test
    public void fileUploadsUnderRemoteLoggingClearTheirFlagAndDeleteTheSentFile() throws Exception {
        Field remote = ClientLogger.class.getDeclaredField("remoteLogging");
        Field uploadingLogs = ClientLogger.class.getDeclaredField("uploadingLogs");
        Field uploadingTraces = ClientLogger.class.getDeclaredField("uploadingTraces");
        for (Field f : new Field[] {remote, uploadingLogs, uploadingTraces}) {
            f.setAccessible(true);
            // All three flags start true, as if both uploads were in flight under remote logging.
            f.set(null, true);
        }
        try {
            File sent = File.createTempFile("logs", ".sending");
            // A 201 counts as success: the sent file is deleted and the log flag is cleared.
            new ClientLogger.UploadCallback(sent, null, false).onSuccess(new HttpResponse(new Response.Builder()
                    .request(new Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
                    .code(201).message("Created").body(ResponseBody.create(null, "")).build()));
            assertFalse(sent.exists());
            assertFalse((Boolean) uploadingLogs.get(null));
            // A failed trace upload still clears its flag, so the next upload can start.
            new ClientLogger.UploadCallback(File.createTempFile("traces", ".sending"), null, true)
                    .onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, "offline", null));
            assertFalse((Boolean) uploadingTraces.get(null));
        } finally {
            // Remote logging is switched off again so it does not carry into other tests in this
            // JVM.
            remote.set(null, false);
        }
    }

    @Test
    public void aCrashIsFlaggedLoggedAndReported() throws Exception {
        Thread.UncaughtExceptionHandler handler = (Thread.UncaughtExceptionHandler) field(ClientLogger.class, "crashHandler", null);
        // The handler is called directly on the test thread. It sets the crash flag in the
        // logger's preferences and logs the message.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash-one"));
        Context app = (Context) field(ClientLogger.class, "appContext", null);
        assertTrue(app.getSharedPreferences(ClientLogger.prefsName, Context.MODE_PRIVATE).getBoolean(NativeBridge.decode(5307), false));
        assertTrue(logs("log", "crash-one").contains("crash-one"));
    }
}
