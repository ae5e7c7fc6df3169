package com.bea.ccbapp;

import android.app.Application;

/**
 * The app's Application: starts what the app needs before its first activity.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
