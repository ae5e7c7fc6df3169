/*
 * Settles on one device id and keeps it in static state. initialize first tries an id saved in
 * preferences. If there is none, it binds each service that answers an intent action, asks each
 * one for its id over a binder transaction and counts the replies. When the list runs out, the
 * most-reported id wins; otherwise it falls back to a secure-settings value or a random hex value.
 * The result is saved and marked resolved.
 */
package com.brilatia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.bridge2.NativeBridge;

public class ServiceIdResolver implements ServiceConnection {
    /**
     * Static so getDeviceId needs no instance; resolved turns true once a final id is set and is
     * never cleared.
     */
    private static String deviceId = null;
    private static boolean resolved = false;
    /**
     * Maps each reported id to how many services returned it; filled in onServiceConnected and
     * read by the comparator.
     */
    private Map<String, Integer> reportCounts;
    private List<ResolveInfo> pendingServices;
    private final SharedPreferences prefs;
    private final Context context;
    private final SecureRandom random;

    static {
        NativeBridge.registerClass(ServiceIdResolver.class, 126);
    }

    // Orders ids by descending number of services that reported them
    private class ServiceCountComparator implements Comparator {
        private ServiceCountComparator() {
        }

        public int compare(Object lhs, Object rhs) {
            // Used as a TreeMap ordering, so firstKey is the most-reported id, e.g. counts {a:2,
            // b:3} put b first. Ids whose counts compare as 0 are one key to the TreeMap, so only
            // one of them survives putAll.
            if (ServiceIdResolver.this.reportCounts.get(lhs).intValue() < ServiceIdResolver.this.reportCounts.get(rhs).intValue()) {
                return 1;
            } else if (ServiceIdResolver.this.reportCounts.get(lhs) == ServiceIdResolver.this.reportCounts.get(rhs)) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    private ServiceIdResolver(Context context) {
        this.prefs = context.getSharedPreferences(NativeBridge.getString(9688), Context.MODE_PRIVATE);
        this.context = context;
        this.random = new SecureRandom();
        this.reportCounts = new HashMap();
    }

    private void loadOrCreateId() {
        // The settings value is rejected when null, equal to one constant value, or shorter than
        // 16 characters.
        deviceId = Settings.Secure.getString(this.context.getContentResolver(), NativeBridge.getString(9689));
        if (deviceId == null || deviceId.equals(NativeBridge.getString(9690)) || deviceId.length() < 16) {
            // The fallback is 64 random bits printed as lowercase hex without leading zeros, so it
            // can be fewer than 16 digits, e.g. a top nibble of 0 gives 15.
            deviceId = new BigInteger(64, new SecureRandom()).toString(16);
        }
    }

    /**
     * Leaves deviceId unchanged when no service reported an id.
     */
    private void pickMostFrequentId() {
        if (!this.reportCounts.isEmpty()) {
            Comparator valueComparator = new ServiceCountComparator();
            TreeMap<String, Integer> sortedIds = new TreeMap(valueComparator);
            sortedIds.putAll(this.reportCounts);
            // With counts {x:1, y:3} the sorted map starts at y, so y becomes deviceId.
            deviceId = sortedIds.firstKey();
        }
    }

    public static String getDeviceId() {
        if (!resolved) {
            // Before resolution this only logs; the id stays null until initialize reads a saved
            // one or the binding chain ends.
            Log.e(NativeBridge.getString(9691), NativeBridge.getString(9692));
        }
        return deviceId;
    }

    // Binds the found services one after another, then settles on an id
    private void bindNextService() {
        if (this.pendingServices.size() > 0) {
            String label = NativeBridge.getString(9693) + this.pendingServices.get(0).loadLabel(this.context.getPackageManager());
            ServiceInfo serviceInfo = this.pendingServices.get(0).serviceInfo;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
            // Removed before binding so the connection callback, a failed bind and the
            // SecurityException retry all move on to the next entry.
            this.pendingServices.remove(0);
            try {
                // The chain continues from onServiceConnected, which never comes when bindService
                // returns false.
                if (!this.context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    bindNextService();
                }
            } catch (SecurityException e) {
                bindNextService();
            }
        } else {
            // Reached once the list is empty, including when no services were found; with no
            // reports the id comes from loadOrCreateId.
            pickMostFrequentId();
            if (deviceId == null) {
                loadOrCreateId();
            }
            String message = NativeBridge.getString(9694) + deviceId;
            // Saved before resolved is set, so a later initialize finds it in preferences and
            // skips the binding chain.
            saveId();
            resolved = true;
        }
    }

    private void saveId() {
        SharedPreferences.Editor ed = this.prefs.edit();
        ed.putString(NativeBridge.getString(9695), deviceId);
        ed.commit();
    }

    public static void initialize(Context context) {
        ServiceIdResolver resolver = new ServiceIdResolver(context);
        try {
            deviceId = resolver.prefs.getString(NativeBridge.getString(9695), null);
        } catch (Exception e) {
        }
        // Services are searched only when no id was saved; a saved id is accepted at once below.
        if (deviceId == null) {
            resolver.pendingServices = context.getPackageManager().queryIntentServices(new Intent(NativeBridge.getString(9697)), 0);
            String count = resolver.pendingServices.size() + NativeBridge.getString(9698);
            if (resolver.pendingServices != null) {
                // The chain continues asynchronously through onServiceConnected, so resolved can
                // still be false when initialize returns.
                resolver.bindNextService();
                return;
            }
            return;
        }
        String message = NativeBridge.getString(9699) + deviceId;
        resolved = true;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            Parcel pin = Parcel.obtain();
            // The request holds only a random int; the reply is read as that int followed by the
            // id string.
            pin.writeInt(this.random.nextInt());
            Parcel pout = Parcel.obtain();
            service.transact(IBinder.FIRST_CALL_TRANSACTION, pin, pout, 0);
            // The service must echo the nonce it was sent.
            pin.setDataPosition(0);
            if (pin.readInt() == pout.readInt()) {
                String reportedId = pout.readString();
                if (reportedId != null) {
                    String message = NativeBridge.getString(9700) + reportedId;
                    // Counts how many services reported each id.
                    if (this.reportCounts.containsKey(reportedId)) {
                        this.reportCounts.put(reportedId, Integer.valueOf(this.reportCounts.get(reportedId).intValue() + 1));
                    } else {
                        this.reportCounts.put(reportedId, Integer.valueOf(1));
                    }
                }
            }
            pin.recycle();
            pout.recycle();
        } catch (RemoteException e) {
            Log.e(NativeBridge.getString(9702), NativeBridge.getString(9701) + e.getMessage());
        }
        // Unbinding and moving on happen even after a RemoteException or a mismatched nonce, so
        // one bad service does not stop the chain.
        this.context.unbindService(this);
        bindNextService();
    }

    /**
     * Each connection is unbound right after its single transaction, so there is nothing to undo
     * on disconnect.
     */
    public void onServiceDisconnected(ComponentName className) {
    }
}
