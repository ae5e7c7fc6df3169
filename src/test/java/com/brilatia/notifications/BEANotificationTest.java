package com.brilatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.bea.ccbapp.PluginHarness;
import com.brilatia.notifications.remote.RemoteNotificationHandler;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class BEANotificationTest {
    private static final String SERVICE = "BEANotification";
    private static final String OK = "\"OK\"";

    private static String call(PluginHarness app, int action, String args) {
        PluginResult result = app.await(app.exec(SERVICE, NativeBridge.get(action), args));
        return result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() ? null : result.getMessage();
    }

    @Test
    public void initializeRegistersTokenAndSetsUpChannel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationHelper.saveChannelIndex(context, 3);
        NotificationHelper.saveVibrationEnabled(context, false);
        PluginHarness.start();

        assertNotNull(context.getSharedPreferences(context.getPackageName() + NativeBridge.get(6605), 0)
                .getString(NativeBridge.get(6606), null));
        assertFalse(context.getSystemService(NotificationManager.class)
                .getNotificationChannel("notifications" + NativeBridge.get(4493) + 3).shouldVibrate());
    }

    @Test
    public void localNotificationActions() throws Exception {
        PluginHarness app = PluginHarness.start();
        String id = "\"" + NativeBridge.get(2248) + "\":";
        long later = System.currentTimeMillis() + 3600000;
        assertEquals(OK, call(app, 6611, "[{" + id + "1,\"text\":\"now\"},{" + id + "2,\"at\":" + later + "}]"));
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("[2]", call(app, 6621, "[]"));
        assertEquals("[1]", call(app, 6622, "[]"));
        assertEquals("true", call(app, 6617, "[\"2\"]"));
        assertEquals("false", call(app, 6619, "[\"2\"]"));
        assertTrue(call(app, 6623, "[\"2\"]").contains(String.valueOf(later)));
        assertEquals(null, call(app, 6625, "[\"2\"]"));
        assertEquals(2, call(app, 6626, "[]").split("\\},\\{").length);
        assertTrue(call(app, 6627, "[\"1\",\"2\"]").startsWith("[{" + id + "2"));

        assertEquals(OK, call(app, 6612, "[{" + id + "1,\"text\":\"changed\"}]"));
        assertEquals("changed", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(OK, call(app, 6613, "[\"1\"]"));
        assertEquals(OK, call(app, 6615, "[\"2\"]"));

        // a pushed message is posted and its event queued; when the page turns ready the queued
        // events reach the web view, the pushed message's last
        RemoteNotificationHandler.handleMessage(app.activity, "pushed", false, true);
        assertEquals(2, shadowOf(manager).size());
        String ready = app.exec(SERVICE, NativeBridge.get(6629), "[]");
        // the replay must post all its scripts before the first one runs: with the token in place of
        // the script prefix, each load restarts the plugins and the page is no longer ready
        Thread.sleep(1000);
        String loaded = null;
        for (int i = 0; i < 100 && (loaded == null || !loaded.contains("pushed")); i++) {
            assertEquals(null, app.await(ready, 100));
            loaded = shadowOf((WebView) app.appView.getView()).getLastLoadedUrl();
        }
        assertTrue(loaded, loaded.startsWith(NativeBridge.get(6609) + NativeBridge.get(2227)
                + RemoteNotificationHandler.MESSAGE_EVENT) && loaded.contains("pushed"));

        assertEquals(OK, call(app, 6614, "[]"));
        assertEquals("[\"2\"]", call(app, 6620, "[]"));
        assertEquals(null, shadowOf(manager).getNotification(1));
        assertEquals(OK, call(app, 6616, "[]"));
        assertEquals("[]", call(app, 6620, "[]"));
        assertEquals(0, shadowOf(app.activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        app.pluginManager.onDestroy();
    }
}
