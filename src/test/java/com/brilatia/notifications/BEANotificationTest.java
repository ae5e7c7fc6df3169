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
import android.os.Looper;

import com.bea.ccbapp.PluginHarness;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class BEANotificationTest {
    private static final String SERVICE = "BEANotification";
    private static final String OK = "\"OK\"";
    private static final String ID = "{\"" + NativeBridge.get(2248) + "\":";
    /**
     * This is computed once at class load, one hour ahead, so the second notice is still in the
     * future whenever a test runs.
     */
    private static final long LATER = System.currentTimeMillis() + 3600000;

    private static String call(PluginHarness app, int action, String args) {
        PluginResult result = app.await(app.exec(SERVICE, NativeBridge.get(action), args));
        // NO_RESULT maps to null, so a job that answers nothing can be told apart from one that
        // answers an empty message.
        return result.getStatus() == PluginResult.Status.NO_RESULT.ordinal() ? null : result.getMessage();
    }

    @Test
    public void initializeRegistersTokenAndSetsUpChannel() {
        Context context = RuntimeEnvironment.getApplication();
        // These are saved before start so initialization builds the channel from them. The channel
        // id ends in the saved index 3.
        NotificationHelper.saveChannelIndex(context, 3);
        NotificationHelper.saveVibrationEnabled(context, false);
        PluginHarness.start();

        assertNotNull(context.getSharedPreferences(context.getPackageName() + NativeBridge.get(6605), 0)
                .getString(NativeBridge.get(6606), null));
        assertFalse(context.getSystemService(NotificationManager.class)
                .getNotificationChannel("notifications" + NativeBridge.get(4493) + 3).shouldVibrate());
    }

    /** Adds notice 1, due now, and notice 2, scheduled an hour later. */
    private static PluginHarness startWithTwo() {
        PluginHarness app = PluginHarness.start();
        // The array holds two notices, and only the second has an at time, which makes it
        // scheduled rather than due.
        assertEquals(OK, call(app, 6611, "[" + ID + "1,\"text\":\"now\"}," + ID + "2,\"text\":\"later\",\"at\":" + LATER + "}]"));
        return app;
    }

    private static ShadowNotificationManager notices(PluginHarness app) {
        return shadowOf(app.activity.getSystemService(NotificationManager.class));
    }

    private static ShadowAlarmManager alarms(PluginHarness app) {
        return shadowOf(app.activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void addPostsADueNoticeAndSetsAnAlarmForALaterOne() {
        PluginHarness app = startWithTwo();
        assertEquals("now", notices(app).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // Size 1 means the later notice waits on its alarm and has not been posted yet.
        assertEquals(1, notices(app).size());
        assertEquals(LATER, alarms(app).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void anUpdateThatMovesANoticeToNowPostsItAndCancelsItsAlarm() {
        PluginHarness app = startWithTwo();
        // An at of 0 lies in the past, so the update posts the notice at once.
        assertEquals(OK, call(app, 6612, "[" + ID + "2,\"text\":\"changed\",\"at\":0}]"));
        assertEquals("changed", notices(app).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, alarms(app).getScheduledAlarms().size());
    }

    @Test
    public void fetchAndListsAnswerByType() {
        PluginHarness app = startWithTwo();
        assertEquals(OK, call(app, 6613, "[\"1\"]"));
        assertEquals(OK, call(app, 6615, "[\"2\"]"));
        // Notice 2 is still scheduled and notice 1 has been shown, so each list answers a single
        // id.
        assertEquals("[2]", call(app, 6621, "[]"));
        assertEquals("[1]", call(app, 6622, "[]"));
        assertEquals("true", call(app, 6617, "[\"2\"]"));
        assertEquals("false", call(app, 6619, "[\"2\"]"));
        assertTrue(call(app, 6623, "[\"2\"]").contains(String.valueOf(LATER)));
        // Null means this job answered NO_RESULT for notice 2.
        assertEquals(null, call(app, 6625, "[\"2\"]"));
        // Splitting on the joins between objects gives 2 parts, one for each notice.
        assertEquals(2, call(app, 6626, "[]").split("\\},\\{").length);
        // Asked for 1 and 2, the answer still starts with notice 2.
        assertTrue(call(app, 6627, "[\"1\",\"2\"]").startsWith("[" + ID + "2"));
    }

    @Test
    public void clearRemovesTheShownNoticesOnly() {
        PluginHarness app = startWithTwo();
        assertEquals(OK, call(app, 6614, "[]"));
        // After a clear, only the scheduled notice 2 is still known.
        assertEquals("[\"2\"]", call(app, 6620, "[]"));
        assertEquals(0, notices(app).size());
    }

    @Test
    public void cancelRemovesEveryNoticeAndAlarm() {
        PluginHarness app = startWithTwo();
        assertEquals(OK, call(app, 6616, "[]"));
        assertEquals("[]", call(app, 6620, "[]"));
        assertEquals(0, notices(app).size());
        assertEquals(0, alarms(app).getScheduledAlarms().size());
    }

    @Test
    public void aScheduledNoticeIsPostedWhenItsAlarmFires() {
        PluginHarness app = startWithTwo();
        alarms(app).fireAlarm(alarms(app).peekNextScheduledAlarm());
        // The alarm's broadcast is handled on the main looper, and idling it runs the receiver
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", notices(app).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
    }
}
