package com.ralsalor.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity the SDK works with.
 */
public final class AppController {

    private static final AppController instance = new AppController();

    /**
     * Held weakly, so a finished activity can be collected; empty until attached.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    private AppController() {
    }

    public static AppController getInstance() {
        return instance;
    }

    public void attachActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    /**
     * Forgets the attached activity.
     */
    public void reset() {
        // Empties the current reference in place; attaching again makes a new one.
        activity.clear();
    }
}
