/*
 * Tracks an app usage session and reports its start, its end and device details to Analytics. init
 * must run once with a Context before getInstance, which throws otherwise; all state is held in
 * static fields reached through that single instance. onActivityResumed cancels any pending exit
 * check and starts a session if none is running, creating a random UUID id and a start time.
 * onActivityPaused schedules a check on the main looper 500 later; if no resume clears the flag
 * first, a user exit event is sent with the session length, and sessionStart is cleared so the
 * next resume begins a new session. reportCrash sends the exit event the same way with the
 * throwable attached.
 */
package com.ralsalor.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.config.Analytics;
import com.ralsalor.config.ClientLogger;

public class SessionTracker {

    /**
     * Set only by init; getInstance hands back this object.
     */
    private static SessionTracker instance;

    public enum ExitReason {
        USER,
        CRASH
    }

    /**
     * Set true by onActivityPaused and false by onActivityResumed; the delayed check reads it to
     * decide whether the app stayed paused.
     */
    private static boolean active;
    /**
     * Bound to the main looper, so posted checks run on the main thread whichever thread scheduled
     * them.
     */
    private static Handler handler;
    private static ClientLogger logger = ClientLogger.getInstance(SessionTracker.class.getName());
    /**
     * The last check posted, kept so that the next pause or resume can remove it; each removal
     * before a new post keeps at most one check waiting.
     */
    private static Runnable pendingCheck;
    /**
     * Start time in epoch milliseconds; null means no session is running. startSession sets it and
     * the delayed exit check clears it.
     */
    private static Long sessionStart;
    /**
     * Not cleared when a session ends, so it keeps the old id until startSession makes a new one.
     */
    private static String sessionId;
    private static Context context;

    private SessionTracker(Context context) {
        active = true;
        handler = new Handler(Looper.getMainLooper());
        sessionStart = null;
        SessionTracker.context = context;
    }

    /**
     * Get current session identification string.
     * @return current session identification string
     */
    public static String getSessionId(){
        // Returns null until the first session has started.
        if(sessionId!=null){
            return sessionId;
        }
        return null;
    }

    /**
     * @return concatenated device hardware identifier values.
     */
    private String getDeviceId() {

        String methodName = NativeBridge.getString(229);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);
        String id;

        // Kept as the MAC part when the feature check fails or the Wi-Fi lookup throws a
        // SecurityException, which is only logged as a warning.
        String macAddress = NativeBridge.getString(232);
        if (context.getPackageManager().hasSystemFeature(NativeBridge.getString(230))) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(NativeBridge.getString(231));
            try {
                macAddress = wifiManager.getConnectionInfo().getMacAddress();
            } catch (SecurityException e) {
                logger.logWarn(e.getMessage());
            }
        }

        // If this lookup returns null, Java string concatenation below puts the text "null" in its
        // place.
        id = Settings.Secure.getString(context.getContentResolver(), NativeBridge.getString(233));

        // Joined with no separator between the two parts.
        String out = id + macAddress;

        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
        return out;

    }

    /**
     * Get instance of SessionTracker singleton
     * @return SessionTracker
     */
    public synchronized static SessionTracker getInstance(){

        if (instance == null)
            throw new IllegalStateException(NativeBridge.getString(234));

        return instance;
    }

    /**
     * Create SessionTracker singleton instance.
     */
    public static void init(Context context){
        // Later calls are ignored, so the first Context passed in is the one kept.
        if(instance == null){
            instance = new SessionTracker(context);
        }
    }

    /**
     * Reports cause of exit: user or crash. It adds Crash message if exists and sends it
     * @param isCrash
     */
    private void sendExitEvent(boolean isCrash, Throwable crash) {
        String methodName = NativeBridge.getString(235);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);

        // Device info is sent first, even when no session is running and no exit event follows.
        sendDeviceInfo();

        // With no start time, no duration can be computed, so only a debug line is logged and no
        // exit event is sent.
        if(sessionStart == null){
            String isCrashStr = isCrash ? NativeBridge.getString(236) : NativeBridge.getString(237);

            logger.logDebug(NativeBridge.getString(238)+isCrashStr+NativeBridge.getString(239));

            ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
            return;
        }

        long timestamp = new Date().getTime();
        ExitReason exitReason = isCrash ? ExitReason.CRASH : ExitReason.USER;

        JSONObject properties = new JSONObject();

        try {
            properties.put(NativeBridge.getString(240), Analytics.Category.LIFECYCLE.toString());
            // Session length in milliseconds; for example, a start at 1000 and an exit at 61000
            // gives 60000.
            properties.put(NativeBridge.getString(241), timestamp - sessionStart);
            properties.put(NativeBridge.getString(242), exitReason.toString());
            properties.put(NativeBridge.getString(243), sessionId);
        } catch (JSONException e) {
            // On a JSON error the event is still sent below, carrying whatever properties were put
            // before the failure.
            logger.logDebug(NativeBridge.getString(244) + e.getMessage());
        }

        // crash is null for a user exit and the throwable for a crash.
        Analytics.logEvent(NativeBridge.getString(245), properties, crash);

        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Send info about current device. Event is sent only if no key is stored in the analytics preferences.
     */
    private void sendDeviceInfo() {
        String event = NativeBridge.getString(246);
        String methodName = NativeBridge.getString(247);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);

        SharedPreferences settings = context.getSharedPreferences(Analytics.prefsName, Context.MODE_PRIVATE);
        String key = settings.getString(Analytics.tokenPrefKey, NativeBridge.getString(248));

        // The device event goes out only while the stored token string is empty, so it stops once
        // Analytics stores a token.
        if(key.isEmpty()){
            JSONObject properties = new JSONObject();
            try {
                properties.put(NativeBridge.getString(249), event);
                properties.put(NativeBridge.getString(250), getDeviceId());
                // This may be null if no session has started yet.
                properties.put(NativeBridge.getString(251), getSessionId());

            } catch (JSONException e) {
                ClientLogger logger = ClientLogger.getInstance(NativeBridge.getString(252));
                logger.logDebug(NativeBridge.getString(253) + e.getMessage());
                ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
                // Unlike the exit and start events, a JSON error here skips sending the event.
                return;
            }
            Analytics.log(event, properties);
        }

        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Report user exit
     */
    public void reportUserExit(){
        String methodName = NativeBridge.getString(254);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);
        sendExitEvent(false, null);
        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Report crash
     */
    public void reportCrash(Throwable crash) {
        String methodName = NativeBridge.getString(255);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);
        sendExitEvent(true, crash);
        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Create session start event if no session is running
     */
    public void startSession(){
        String methodName = NativeBridge.getString(256);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);

        // Repeated calls while a session runs keep its id and start time unchanged.
        if(sessionStart == null){
            sessionStart = new Date().getTime();
            sessionId = UUID.randomUUID().toString();

            JSONObject properties = new JSONObject();
            try {
                properties.put(NativeBridge.getString(257), Analytics.Category.LIFECYCLE.toString());
                properties.put(NativeBridge.getString(258), sessionStart);
                properties.put(NativeBridge.getString(259), sessionId);
            } catch (JSONException e) {
                logger.logDebug(NativeBridge.getString(260) + e.getMessage());
            }
            // Logged even if a put above failed, with whatever properties were set by then.
            Analytics.log(NativeBridge.getString(261), properties);
        }

        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Schedules a user exit report after 500 ms unless onActivityResumed cancels it first
     */
    public void onActivityPaused(){
        String methodName = NativeBridge.getString(262);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);

        // Marks the app as possibly leaving; only a resume within the delay clears this.
        active = true;

        // Removing the earlier check lets quick repeated pauses restart the 500 wait instead of
        // piling up checks.
        if (pendingCheck != null)
            handler.removeCallbacks(pendingCheck);

        // The exit is reported only if the flag is still set when the delay has passed
        handler.postDelayed(pendingCheck = new Runnable(){
            @Override
            public void run() {
                String runMethodName = NativeBridge.getString(7046);
                ClientLogger.enter(getClass().getSimpleName(), runMethodName);
                if (SessionTracker.active){
                    SessionTracker.this.reportUserExit();

                    // Cleared after the report, since sendExitEvent reads it for the duration;
                    // clearing it makes the next startSession create a new id and start time.
                    sessionStart = null;
                }
                ClientLogger.exit(getClass().getSimpleName(), runMethodName);
            }
        }, 500);

        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }

    /**
     * Cancels a pending exit report and starts a session if none is running
     */
    public void onActivityResumed() {
        String methodName = NativeBridge.getString(263);
        ClientLogger.enter(SessionTracker.class.getSimpleName(), methodName);
        // Cleared so that a check which still runs after this sees no exit and reports nothing.
        active = false;

        if (pendingCheck != null)
            handler.removeCallbacks(pendingCheck);

        // This does nothing when a session is already running, so repeated resumes keep the same
        // session id and start time.
        startSession();
        ClientLogger.exit(SessionTracker.class.getSimpleName(), methodName);
    }
}
