package com.bea.ccbapp;

import android.app.Application;

/**
 * The app's Application: starts what the app needs before its first activity.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(app.diagnostics.CrashHandler.getInstance(this));
        app.diagnostics.LogRecorder.getInstance().start(this);
    }

    @Override
    public void onTerminate() {
        app.diagnostics.LogRecorder.getInstance().stop();
        super.onTerminate();
    }
}
