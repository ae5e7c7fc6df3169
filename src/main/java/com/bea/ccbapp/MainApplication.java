package com.bea.ccbapp;

import android.app.Application;
import android.util.Log;

import com.ralsalor.bridge.RalsalorBridge;
import com.ralsalor.config.Analytics;

/**
 * The app's Application: starts what the app needs before its first activity.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The crash handler and log recorder start first, so failures in the starts below can
        // reach them.
        Thread.setDefaultUncaughtExceptionHandler(app.diagnostics.CrashHandler.getInstance(this));
        app.diagnostics.LogRecorder.getInstance().start(this);
        // The SDK's settings need the real string table (README, "The SDK start"); without it the app runs on.
        try {
            RalsalorBridge.getInstance(this);
        } catch (RuntimeException e) {
            Log.w("MainApplication", "SDK start stopped", e);
        }
        // Analytics starts even when the SDK start failed; each failure is only logged.
        try {
            Analytics.init(this);
        } catch (RuntimeException e) {
            Log.w("MainApplication", "Analytics start stopped", e);
        }
    }

    @Override
    public void onTerminate() {
        app.diagnostics.LogRecorder.getInstance().stop();
        super.onTerminate();
    }
}
