package com.ralsalor.androidgap.plugin;

import static org.junit.Assert.assertEquals;

import com.bea.ccbapp.PluginHarness;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class WLResourceRequestPluginTest {

    @Test
    public void aRequestWithoutAUrlIsAnsweredWithThePluginsError() {
        PluginHarness app = PluginHarness.start();
        // An empty request object has no url. The answer is ERROR with the plugin's own message
        // text.
        PluginResult result = app.await(app.exec("WLResourceRequestPlugin", NativeBridge.decode(5902), "[{}]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(NativeBridge.decode(4520), result.getStrMessage());
    }

    @Test
    public void anUnknownActionIsInvalid() {
        PluginHarness app = PluginHarness.start();
        // Any action name other than the one above answers INVALID_ACTION.
        PluginResult result = app.await(app.exec("WLResourceRequestPlugin", "other", "[{}]"));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
    }
}
