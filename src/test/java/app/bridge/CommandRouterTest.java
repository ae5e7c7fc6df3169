package app.bridge;

import static app.bridge2.NativeBridge.decode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bea.ccbapp.PluginHarness;
import com.brilatia.ServiceIdResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import app.bridge2.NativeBridge;

/**
 * Commands reach CommandRouter as URLs that the tagged WebView's page opens. The command pattern,
 * separators and keys are hidden: commands are built from their tokens (action, tok 8288, then
 * "key tok 8098 value" entries split by tok 8097, with pattern tok 8287 last).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandRouterTest {
    /**
     * Child 1 of the content view is the tagged WebView whose URLs reach CommandRouter.
     */
    private final WebView page = (WebView) ((FrameLayout) PluginHarness.start().activity.findViewById(android.R.id.content)).getChildAt(1);
    private final ShadowWebView shadow = shadowOf(page);

    /** Sends the command (keys are ids, values text) and gives the value that came back to callback "cb", or null. */
    private String send(int action, Object... keyValues) {
        // Example: send(a, k, "v") builds tok a, tok 8288, tok 8097, tok k, tok 8098, "v", then
        // tok 8097 and tok 8287.
        StringBuilder command = new StringBuilder(decode(action)).append(decode(8288));
        for (int i = 0; i < keyValues.length; i += 2) {
            command.append(decode(8097)).append(decode((Integer) keyValues[i])).append(decode(8098)).append(keyValues[i + 1]);
        }
        // The router must claim every command URL, whether or not it knows the action; an unknown
        // action simply answers nothing.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, command.append(decode(8097)).append(decode(8287)).toString()));
        // getLastLoadedUrl still holds the previous answer, so a command that loads nothing
        // returns its predecessor's value.
        String loaded = shadow.getLastLoadedUrl();
        // An answer comes back as tok 8094, the callback name, tok 8095, the value, then tok 8096.
        // Anything else gives null.
        String start = decode(8094) + "cb" + decode(8095);
        return loaded != null && loaded.startsWith(start) ? loaded.substring(start.length(), loaded.length() - decode(8096).length()) : null;
    }

    @Test
    public void storeReadHasAndRemoveAValue() {
        // The token command with the save action (tok 8119) stores the value.
        assertEquals(decode(8123), send(8294, 8114, decode(8119), 8115, "id1", 8116, "v2", 8118, "cb"));
        // Read, has and remove follow the save; the last read shows the removal took effect.
        assertEquals("v2", send(8291, 8100, "id1", 8101, "cb"));
        assertEquals(decode(8108), send(8292, 8104, "id1", 8105, "cb"));
        assertEquals(decode(8112), send(8293, 8109, "id1", 8110, "cb"));
        // PrefStore's default for a missing value (tok 5835) comes back now.
        assertEquals(decode(5835), send(8291, 8100, "id1", 8101, "cb"));
    }

    @Test
    public void unknownCommandsAreIgnored() {
        // A URL that is not a command is left to the WebView.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "https://example.invalid/"));
        assertEquals(null, send(9999, 8100, "id1", 8101, "cb"));
    }

    @Test
    public void tokenRequestAndResponseStopAtTheHiddenDateFormat() {
        // A token request whose action is not save gets tok 8132.
        assertEquals(decode(8132), send(8294, 8114, "other", 8118, "cb"));
        // A stored value of the shape the check wants: it stops at JsBridgeHandler:145, date format tok 8099.
        send(8294, 8114, decode(8119), 8115, "id1", 8116, decode(8127) + "202601010000" + decode(8128) + "secret", 8118, "cb");
        assertEquals(decode(8121), send(8294, 8114, decode(8125), 8115, "id1", 8117, "202601010000", 8118, "cb"));
        // No record is kept under this name, so the read gives PrefStore's non-empty default (tok 5835), not a five-part record: 8139.
        assertEquals(decode(8139), send(8295, 8133, "id1", 8134, "data", 8135, "cb"));
    }

    @Test
    public void aStoredValueWithItsSeparatorBeforeTheFullDateIsInvalid() {
        // Same record shape as the previous test, but only the year stands between the separators,
        // and it gets the same answer, tok 8121.
        send(8294, 8114, decode(8119), 8115, "id2", 8116, decode(8127) + "2026" + decode(8128) + "secret", 8118, "cb");
        assertEquals(decode(8121), send(8294, 8114, decode(8125), 8115, "id2", 8117, "202601010000", 8118, "cb"));
    }

    @Test
    public void deviceIdIsKeptWhereTheResolverReadsIt() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceId.create(context);
        assertEquals(id, context.getSharedPreferences(NativeBridge.getString(9688), 0).getString(NativeBridge.getString(9695), null));
        // A second create gives the same id as the first.
        assertEquals(id, DeviceId.create(context));
        assertEquals(id, ServiceIdResolver.getDeviceId());
    }

    /** A service for the resolver's action (tok 9697) that answers its id after the nonce, or after 0. */
    private static ComponentName service(String name, String id, boolean echo) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = name;
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.name = name;
        info.serviceInfo.packageName = name;
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(NativeBridge.getString(9697)), info);
        ComponentName component = new ComponentName(name, name);
        // Under Robolectric, binding the component reaches this Binder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // With echo, the reply carries the nonce read from the request. Otherwise it
                // carries 0, which does not match.
                reply.writeInt(echo ? data.readInt() : 0);
                reply.writeString(id);
                return true;
            }
        });
        return component;
    }

    @Test
    public void deviceIdComesFromTheBoundServicesThatEchoTheNonce() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Three candidates: one that cannot be bound, one that answers 0 instead of the nonce, and
        // one that echoes. Only the echoed id may be taken.
        app.declareComponentUnbindable(service("unbound", "unbound.id", true));
        service("fixed", "fixed.id", false);
        service("echoing", "echoed.id", true);
        DeviceId.create(context);
        // The lookup completes on the main looper, so the looper is idled before the id is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("echoed.id", ServiceIdResolver.getDeviceId());
        assertEquals("echoed.id", context.getSharedPreferences(NativeBridge.getString(9688), 0).getString(NativeBridge.getString(9695), null));
    }
}
