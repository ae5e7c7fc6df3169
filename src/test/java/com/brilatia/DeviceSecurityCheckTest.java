package com.brilatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bea.ccbapp.PluginHarness;
import com.brilatia.malware.MalwareScannerTest;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityCheckTest {
    private static final String SERVICE = "DeviceSecurityCheck";
    private static final int OK = PluginResult.Status.OK.ordinal();

    @Test
    public void fullScanAnswersTheRequestBuiltFromWhatItFinds() {
        PluginHarness app = PluginHarness.start();
        // One package name of each kind; both scans still answer an empty list.
        MalwareScannerTest.install(app.activity, "com.example.banker.b");
        MalwareScannerTest.install(app.activity, "com.clean.app");
        for (String env : new String[]{"4", "5"}) {
            // A longer wait than the default 10 s for the full scan.
            PluginResult result = app.await(app.exec(SERVICE, NativeBridge.decode(8871), "[\"" + env + "\"]"), 15000);
            // The scan stops at MessageDigest.getInstance(decode(4772)), a hidden digest name, so it finds none.
            assertEquals(OK, result.getStatus());
            assertEquals("[]", result.getMessage());
        }
    }

    @Test
    public void registerAndFixedAnswerAndUnknownAction() {
        PluginHarness app = PluginHarness.start();
        // Registering gets no answer here; it is checked last to show it stays open.
        String register = app.exec(SERVICE, NativeBridge.decode(8872), "[]");
        PluginResult fixed = app.await(app.exec(SERVICE, NativeBridge.decode(8873), "[]"));
        assertEquals(OK, fixed.getStatus());
        assertEquals("s8875", fixed.getStrMessage());
        // Checked after another call has been answered, so 100 ms is enough to show nothing came.
        assertNull(app.await(register, 100));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.await(app.exec(SERVICE, "none", "[]")).getStatus());
    }

    @Test
    public void exitFinishesTheActivityAndAnswersError() {
        PluginHarness app = PluginHarness.start();
        PluginResult result = app.await(app.exec(SERVICE, NativeBridge.decode(8874), "[]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The error answer comes with the activity already set to finish.
        assertTrue(app.activity.isFinishing());
    }
}
