package com.bea.ccbapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity under Robolectric as a launcher tap does and calls plugins the way the
 * page's bridge does, through the activity's own {@code pluginManager.exec}. Use it from a
 * {@code @RunWith(RobolectricTestRunner.class)} test:
 * <pre>
 *   PluginHarness app = PluginHarness.start();
 *   String call = app.exec("BeaNativeUtils", NativeBridge.lookup(7449), "[]");
 *   PluginResult r = app.await(call);   // its next result: getStatus(), getMessage(), getKeepCallback()
 * </pre>
 * Results are read from Cordova's native-to-JS queue (bridge mode 0 keeps them there).
 * {@code await} runs the main looper and waits up to 10 s (or the given time) for thread-pool work;
 * it returns null when nothing came.
 */
public class PluginHarness {
    public final MainActivity activity;
    public final CordovaWebView appView;
    public final PluginManager pluginManager;
    private final NativeToJsMessageQueue queue;
    /**
     * Results drained from the queue, keyed by callback id, in arrival order. await takes the
     * oldest first, so a kept callback can be awaited again for its next result.
     */
    private final Map<String, List<PluginResult>> results = new HashMap<>();
    private int calls;

    /** The intent of a tap on the launcher icon. */
    public static Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    public static PluginHarness start() {
        return new PluginHarness(Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get());
    }

    public PluginHarness(MainActivity activity) {
        this.activity = activity;
        // appView is a field declared on CordovaActivity, not MainActivity, so it is read from
        // that class. If the name changes, field() throws IllegalStateException.
        this.appView = (CordovaWebView) field(CordovaActivity.class, "appView", activity);
        this.pluginManager = appView.getPluginManager();
        // Looked up on the web view's runtime class, since the queue field is declared on the
        // implementation, not on the CordovaWebView interface.
        this.queue = (NativeToJsMessageQueue) field(appView.getClass(), "nativeToJsMessageQueue", appView);
        // Set before any exec, so every result stays queued for drain() instead of being sent on
        // to a page.
        queue.setBridgeMode(0);
    }

    /** Calls service's action with the JSON array argsJson; returns the call's callback id. */
    public String exec(String service, String action, String argsJson) {
        // A running count keeps ids unique within one harness, for example BeaNativeUtils1 then
        // BeaNativeUtils2, even when one service is called twice.
        String callbackId = service + ++calls;
        pluginManager.exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    public PluginResult await(String callbackId) {
        return await(callbackId, 10000);
    }

    public PluginResult await(String callbackId, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idling runs work a plugin posted to the UI thread. Thread-pool work is waited out by
            // the sleep loop below.
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            List<PluginResult> list = results.get(callbackId);
            if (list != null && !list.isEmpty()) {
                return list.remove(0);
            }
            // Checked only after a drain, so even a zero timeout makes one full pass before giving
            // up.
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt status is not restored, and this null cannot be told apart from a
                // timeout.
                return null;
            }
        }
    }

    private void drain() {
        // Locks the queue object, as the queue's own methods do, so plugin threads cannot add
        // messages between the read and the clear.
        synchronized (queue) {
            List<?> pending = (List<?>) field(NativeToJsMessageQueue.class, "queue", queue);
            for (Object message : pending) {
                PluginResult result = (PluginResult) field(message.getClass(), "pluginResult", message);
                // Messages without a pluginResult carry raw JavaScript rather than a reply. They
                // are skipped here and removed by the clear.
                if (result != null) {
                    String id = (String) field(message.getClass(), "jsPayloadOrCallbackId", message);
                    results.computeIfAbsent(id, k -> new ArrayList<>()).add(result);
                }
            }
            // Cleared so each result is recorded exactly once.
            pending.clear();
        }
    }

    /**
     * getDeclaredField searches only the class given, not its superclasses, which is why callers
     * name the declaring class.
     */
    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
