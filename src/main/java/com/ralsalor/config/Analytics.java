/*
 * Collects analytics events and manages analytics state through static members. init does its work
 * only while context is null: it stores the application context and registers lifecycle callbacks
 * that feed SessionTracker. It also builds the enabled category set from two decoded defaults plus
 * stored preferences, then tries the default SDK set-up. logEvent passes an event to ClientLogger
 * when its category is absent or enabled, after sanitize strips blocked keys. registerToken and
 * clearToken keep a token in the same preference file, and disable and a logEvent that carries a
 * category read enabledCategories, which only init creates.
 */
package com.ralsalor.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.ralsalor.http.SessionTracker;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static app.bridge2.NativeBridge.decode;

/**
 * Analytics public functions
 * 
 */

public class Analytics {
    
    private static final ClientLogger logger = ClientLogger.getInstance(decode(5256));
    
    // Logged blacklist
    private static final HashSet<String> blockedKeys = new HashSet<String>();
    static {
       blockedKeys.add(decode(5257));
       blockedKeys.add(decode(5258));
       blockedKeys.add(decode(5259));
       blockedKeys.add(decode(5260));
       blockedKeys.add(decode(5261));
       blockedKeys.add(decode(5262));
       blockedKeys.add(decode(5263));
       blockedKeys.add(decode(5264));
       blockedKeys.add(decode(5265));
       blockedKeys.add(decode(5266));
       blockedKeys.add(decode(5267));
       blockedKeys.add(decode(5268));
    }
    
    // Constants for preferences
    public static final String prefsName = Analytics.class.getName();
    /**
     * Token key built from the class name, so it lives in the prefsName file and cannot equal the
     * short category names used as keys there.
     */
    public static final String tokenPrefKey = Analytics.class.getName() + decode(5269);
    
    /**
     * Category names accepted by logEvent; created in init and shrunk by disable.
     */
    private static HashSet<String> enabledCategories;
    public static final Object lock = new Object();
    
    /**
     * Last started activity, set by LifecycleCallbacks; both SDK set-up methods need it as well as
     * context.
     */
    protected static Activity currentActivity;
    private static Context context;

    /**
     * One worker thread and a queue capped at 1000 tasks; the 100 ms keep-alive applies to no
     * thread, since core and maximum sizes are both 1.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 100,
                                    TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));

    /**
     * toString yields the stored name, which serves both as the preference key and as the entry in
     * enabledCategories.
     */
    public enum Category {
        LIFECYCLE("appSession"), 
        NETWORK("network");

        private String value;

        Category(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            ClientLogger.enter(Category.class.getSimpleName(), "toString");
            ClientLogger.exit(Category.class.getSimpleName(), "toString");
            return this.value;
        }
    }

    static {
        // Replaces the default abort policy, so a full queue makes the submitting thread wait
        // instead of throwing RejectedExecutionException.
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                ClientLogger.enter(getClass().getSimpleName(), decode(7474));
                // blocks until the queue has room again
                try { executor.getQueue().put(r); } catch (InterruptedException e) { }
                ClientLogger.exit(getClass().getSimpleName(), decode(7474));
            }
        });
    }

    public static void init(Application app) {
        // context doubles as the initialised flag, so a second init does nothing; ClientLogger
        // receives the application context before anything else runs.
        if (context == null) {
            ClientLogger.init(context = app.getApplicationContext());
            LifecycleCallbacks.register(app);

            // Two decoded names are always enabled at start; stored preferences can only add to
            // them, since a stored false reads the same as an absent key.
            enabledCategories = new HashSet<>();
            enabledCategories.add(decode(5270));
            enabledCategories.add(decode(5271));

            // Add categories enabled in the stored preferences
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            for (Category category : Category.values()) {
                if (prefs.getBoolean(category.toString(), false))
                    enabledCategories.add(category.toString());
            }

            // Register default SDK
            initDefaultSdk();
        }
    }
    
    public static void log(String event, JSONObject properties) {
        logEvent(event, properties, null);
    }
    
    /**
     * Properties with no readable value under the decoded category key are always logged; a
     * category that is not in enabledCategories drops the event silently. Example: with only the
     * two default names enabled, a "network" event is logged only if a stored preference enabled
     * it.
     */
    public static void logEvent(String event, JSONObject properties, Throwable e) {

        if (properties != null) {
            String category = null;

            // Check category field
            try {
                category = (String) properties.get(decode(5272));
            } catch (JSONException je) {
                logger.logDebug(decode(5273) + je.getMessage());
            }

            if (category == null || enabledCategories.contains(category)) {
                // sanitize edits the caller's JSONObject in place, so blocked keys are gone from
                // it after this call.
                sanitize(properties);
                logger.logAnalytics(event, properties, e);
            }
        } else {
            // With no properties there is no category to check, so the event is always passed on.
            logger.logAnalytics(event, null, e);
        }
    }
    
    public static void reportCrash(Throwable e) {
        SessionTracker.getInstance().reportCrash(e);
    }

    /**
     * Only a category that was enabled is removed and persisted as false; disabling one that is
     * already off writes nothing. init must have run first, since context and enabledCategories
     * are used directly.
     */
    public static void disable(Category category) {
        if (enabledCategories.remove(category.toString())) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(category.toString(), false).commit();
        }
    }
    
    /**
     * Remove any blocked keys and log about hierarchical structures e.g. {"foo": {"bar": "bazz"}}
     */
    @SuppressWarnings("unchecked")
    private static void sanitize(JSONObject object) {

        // Blocked keys are removed and reported; any other key whose value is a nested JSONObject
        // is only reported, neither removed nor recursed into.
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();

            if (blockedKeys.contains(key)) {
                keys.remove();
                object.remove(key);

                logger.logInfo(decode(5274) + key + decode(5275));
            } else {
                try {
                    if (object.get(key) instanceof JSONObject) {
                        logger.logInfo(decode(5276));
                    }
                } catch (JSONException je) {
                    logger.logWarn(decode(5277));
                }
            }
        }
    }

    /**
     * Does nothing before init; otherwise stores the token, then logs an event whose properties
     * hold the token, the current time in milliseconds, the session id and a fixed decoded value.
     * A failing put is logged only at debug level, and the event is still sent with whatever was
     * added.
     */
    public static void registerToken(String token) {
        if (context != null) {
            
            // Persist token
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            // commit writes synchronously, so the token is on disk before the event is logged.
            prefs.edit().putString(tokenPrefKey, token).commit();

            // Log event
            JSONObject properties = new JSONObject();
            try {
                properties.put(decode(5278), decode(5279));
                properties.put(decode(5280), new Date().getTime());
                properties.put(decode(5281), SessionTracker.getSessionId());
                properties.put(decode(5282), token);
            } catch (JSONException e) {
                ClientLogger.getInstance(decode(5283)).logDebug(decode(5284) + e.getMessage());
            }
            log(decode(5285), properties);
        }
    }

    /**
     * Loads a class by a decoded name and invokes its static six-argument method with the context,
     * the activity and four credentials. This needs context, an activity, the first credential and
     * either the second or both the third and fourth. Example: first and second set, third null,
     * so it is invoked; first null gives only a warning.
     */
    public static void initSdk() {
        
        String firstCredential = RalsalorSettings.getInstance().getCredential(decode(5286));
        String secondCredential = RalsalorSettings.getInstance().getCredential(decode(5287));
        String thirdCredential = RalsalorSettings.getInstance().getCredential(decode(5288));
        String fourthCredential  = RalsalorSettings.getInstance().getCredential(decode(5289));
        String tag = decode(5290);

        if (context != null && currentActivity != null) {
            boolean hasFirstPair = false;
            boolean hasSecondPair = false;
            
            if (firstCredential != null) {
                hasFirstPair = secondCredential != null;
                hasSecondPair = thirdCredential != null && fourthCredential != null;
            }
            
            if (hasFirstPair || hasSecondPair) {
                // Any failure of the reflective call, including a missing class or method, is only
                // logged as a warning.
                try {
                    Class.forName(decode(5292))
                            .getMethod(decode(5293), Context.class, Activity.class,
                                       String.class, String.class,
                                       String.class, String.class)
                            .invoke(null, context, currentActivity, firstCredential, secondCredential, thirdCredential, fourthCredential);
                } catch (Throwable t) {
                    Log.w(tag, decode(5294), t);
                }
            } else {
                Log.w(tag, decode(5291));
            }
        } else {
            Log.w(tag, decode(5295));
        }
    }
    
    /**
     * Same reflective start-up as initSdk, with its own decoded class, method and credential
     * names, but only the first credential is required; the other three may be passed as null.
     */
    private static void initDefaultSdk() {
        
        String firstCredential = RalsalorSettings.getInstance().getCredential(decode(5296));
        String secondCredential = RalsalorSettings.getInstance().getCredential(decode(5297));
        String thirdCredential = RalsalorSettings.getInstance().getCredential(decode(5298));
        String fourthCredential  = RalsalorSettings.getInstance().getCredential(decode(5299));
        String tag = decode(5300);
        
        if (context != null && currentActivity != null) {
            if (firstCredential != null) {
                try {
                    Class.forName(decode(5301))
                            .getMethod(decode(5302), Context.class, Activity.class,
                                       String.class, String.class,
                                       String.class, String.class)
                            .invoke(null, context, currentActivity, firstCredential, secondCredential, thirdCredential, fourthCredential);
                } catch (Throwable t) {
                    Log.w(tag, decode(5303), t);
                }
            } else {
                Log.w(tag, decode(5304));
            }
        } else {
            Log.w(tag, decode(5305));
        }
    }
    
    /**
     * Removes the stored token
     */
    public static void clearToken() {
        // Does nothing before init; commit removes the key synchronously.
        if (context != null)
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(tokenPrefKey).commit();
    }
    
    
    /**
     * ActivityLifecycleCallbacks
     */
    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        /**
         * Guards against registering twice; register also passes the stored context to
         * SessionTracker.init, so it must run after context is set, as init does.
         */
        private static LifecycleCallbacks instance;
        
        public static void register(Application application) {
            if (instance == null) {
                instance = new LifecycleCallbacks();
                SessionTracker.init(context);
                application.registerActivityLifecycleCallbacks(instance);
            }
        }
        
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7521));
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7521));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7522));
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7522));
        }

        /**
         * Pause and resume are forwarded to SessionTracker; created, destroyed, save-state and
         * stopped only trace entry and exit.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7523));
            SessionTracker.getInstance().onActivityPaused();
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7523));
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7524));
            SessionTracker.getInstance().onActivityResumed();
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7524));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7525));
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7525));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7526));
            // firstActivity is computed before the assignment, so the default SDK set-up runs here
            // only while currentActivity is still null.
            boolean firstActivity = currentActivity == null;
            currentActivity = activity; // Keep track of current activity as well
            // The default SDK needs an activity, which init (run from the Application) never has.
            // Without the settings (getInstance throws) the activity starts on, as the app does.
            if (firstActivity) {
                try {
                    initDefaultSdk();
                } catch (IllegalStateException e) {
                    Log.w(decode(5300), e);
                }
            }
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7526));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            ClientLogger.enter(LifecycleCallbacks.class.getSimpleName(), decode(7527));
            ClientLogger.exit(LifecycleCallbacks.class.getSimpleName(), decode(7527));
        }
    }
}
