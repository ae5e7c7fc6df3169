package app.bridge;

import android.content.Context;

import com.brilatia.ServiceIdResolver;

/**
 * The device id of this install, as the app's resolver settles it (kept in its preferences).
 */
public class DeviceId {
    /**
     * Initializes the resolver on every call, so the id is never read before setup.
     */
    public static String create(Context context) {
        ServiceIdResolver.initialize(context);
        return ServiceIdResolver.getDeviceId();
    }
}
