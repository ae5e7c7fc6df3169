package com.brilatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import app.bridge2.NativeBridge;
import com.bea.ccbapp.PluginHarness;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {
    /**
     * Every action takes a single options object wrapped in a JSON array.
     */
    private static String call(PluginHarness app, int action, JSONObject options) {
        return app.exec("AlertDialog", NativeBridge.decode(action), new JSONArray().put(options).toString());
    }

    /**
     * Starts an options object with one key; further keys are chained with put.
     */
    private static JSONObject option(int key, Object value) throws Exception {
        return new JSONObject().put(NativeBridge.decode(key), value);
    }

    // Found by title: a page-load timeout of an earlier test's activity may show Cordova's own error dialog
    private static android.app.AlertDialog shown(String title) {
        // Runs posted UI work, so a dialog shown from the plugin appears in the shown list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getTitle returns a CharSequence, hence contentEquals rather than equals.
            if (dialog instanceof android.app.AlertDialog && title.contentEquals(shadowOf((android.app.AlertDialog) dialog).getTitle())) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void alertIsShownUpdatedAnsweredAndDismissed() throws Exception {
        PluginHarness app = PluginHarness.start();
        // This call stays open; its id is awaited only after a button is pressed.
        String answer = call(app, 1716, option(1715, "Title").put(NativeBridge.decode(1714), "Message")
                .put(NativeBridge.decode(1718), "Yes").put(NativeBridge.decode(1717), "No"));
        android.app.AlertDialog dialog = shown("Title");
        assertTrue(dialog.isShowing());
        assertEquals("No", dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText());

        // The open dialog is updated in place and the update answers at once.
        assertEquals(NativeBridge.decode(1707), app.await(call(app, 1716, option(1712, 1).put(NativeBridge.decode(1714), "Later")
                .put(NativeBridge.decode(7471), "Spoken"))).getStrMessage());
        assertEquals("Later", shadowOf(dialog).getMessage());
        assertEquals("Spoken", dialog.findViewById(android.R.id.message).getContentDescription());

        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The first call answers only once the positive button is clicked.
        assertEquals(NativeBridge.decode(7746), app.await(answer).getStrMessage());

        call(app, 1716, option(1715, "Again").put(NativeBridge.decode(1714), "Message"));
        android.app.AlertDialog again = shown("Again");
        // The dismiss answers and closes the dialog currently shown.
        assertEquals(NativeBridge.decode(1699), app.await(call(app, 1716, option(1713, 1))).getStrMessage());
        assertFalse(again.isShowing());
    }

    @Test
    public void anUpdateFromTheBridgeThreadChangesTheShownDialogOnTheUiThread() throws Exception {
        PluginHarness app = PluginHarness.start();
        call(app, 1716, option(1715, "Shown").put(NativeBridge.decode(1714), "Message"));
        android.app.AlertDialog dialog = shown("Shown");
        // One second of idling lets the dialog finish laying out before it is changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // laid out
        JSONObject later = option(1712, 1).put(NativeBridge.decode(1714), "Later\non two lines"); // a taller text lays the dialog out again
        String[] update = new String[1];
        // The update is sent from a thread other than main, as the page's bridge does, so the
        // plugin must post the change to the UI thread.
        Thread bridge = new Thread(() -> update[0] = call(app, 1716, later));
        bridge.start();
        // Joined so update[0] holds the id; await's idle then runs the posted change.
        bridge.join();
        assertEquals(NativeBridge.decode(1707), app.await(update[0]).getStrMessage());
        assertEquals("Later\non two lines", shadowOf(dialog).getMessage());
    }

    @Test
    public void urlIsOpenedOutsideTheAppOnceThePermissionIsGranted() throws Exception {
        PluginHarness app = PluginHarness.start();
        String opened = app.exec("AlertDialog", NativeBridge.decode(1719), "[\"https://example.com/a\"]");
        // 200 ms is enough to show no early reply without waiting the default 10 s.
        assertNull(app.await(opened, 200)); // no reply before the permission's answer
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(NativeBridge.decode(1721), asked.requestedPermissions[0]);
        // The request is answered by hand, as the system would after the user's choice.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.OK.ordinal(), app.await(opened).getStatus());
        // The URL goes through the hidden format pattern tok 1695, and no service answers tok 1706 (telephony)
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(NativeBridge.decode(1697), started.getAction());
        assertEquals(NativeBridge.decode(1705), started.getPackage());

        // With the permission already granted, the call answers without asking again, even for the
        // URL "x".
        shadowOf(app.activity.getApplication()).grantPermissions(NativeBridge.decode(1721));
        assertEquals(PluginResult.Status.OK.ordinal(), app.await(app.exec("AlertDialog", NativeBridge.decode(1719), "[\"x\"]")).getStatus());
    }
}
