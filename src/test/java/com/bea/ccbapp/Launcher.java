package com.bea.ccbapp;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs MainActivity under Robolectric as a tap on the launcher icon does, and
 * prints the start page that Cordova loaded and the plugin services it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Runs the test as a plain Java program; the exit status is 0 only when it passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        PluginHarness app = PluginHarness.start();
        System.out.println("Start page loaded: " + app.appView.getUrl());
        System.out.println("Plugin services registered from res/xml/config.xml:");
        // Prints entries as the plugin manager registered them from config.xml; onload entries are
        // created at startup.
        for (PluginEntry entry : app.pluginManager.getPluginEntries()) {
            System.out.println("  " + entry.service + " -> " + entry.pluginClass
                    + (entry.onload ? " (started on load)" : ""));
        }
    }
}
