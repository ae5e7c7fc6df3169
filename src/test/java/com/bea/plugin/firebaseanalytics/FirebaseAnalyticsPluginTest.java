package com.bea.plugin.firebaseanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.ccbapp.PluginHarness;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsPluginTest {
    private static final String SERVICE = "FirebaseAnalyticsPlugin";

    private int status(PluginHarness app, int action, String args) {
        // getStatus returns the ordinal of PluginResult.Status, so callers compare against
        // ordinal().
        return app.await(app.exec(SERVICE, NativeBridge.decode(action), args)).getStatus();
    }

    @Test
    public void initThenSetScreenAndLogEvent() {
        PluginHarness app = PluginHarness.start();
        // logging before init fails on the missing analytics instance
        assertEquals(PluginResult.Status.ERROR.ordinal(), status(app, 6708, "[\"e\",{}]"));

        assertEquals(PluginResult.Status.OK.ordinal(), status(app, 6706, "[]"));
        assertEquals(PluginResult.Status.OK.ordinal(), status(app, 6707, "[\"home\"]"));
        assertEquals(PluginResult.Status.OK.ordinal(), status(app, 6708, "[\"e\",{\"n\":3,\"s\":\"x\"}]"));
        // Events are checked through what the analytics library logs under this tag, as captured
        // by ShadowLog.
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        // The JSON number 3 comes back as a double, hence n=3.0.
        assertTrue(events, events.contains("screen home") && events.contains("n=3.0") && events.contains("s=x"));
    }
}
