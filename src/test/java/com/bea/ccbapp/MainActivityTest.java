package com.bea.ccbapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixrilia.openapi.WhiteScreen;

import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Cordova's start page in the app's assets, loaded by child 0 of the content view.
     */
    private static final String START_PAGE = "file:///android_asset/www/index.html";

    private static FrameLayout content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void launchLoadsTheStartPageUnderTheHiddenTaggedWebView() {
        MainActivity activity = PluginHarness.start().activity;
        // Child 0 is the Cordova WebView; child 1 is the tagged one, which starts hidden.
        assertEquals(START_PAGE, shadowOf((WebView) content(activity).getChildAt(0)).getLastLoadedUrl());
        View tagged = content(activity).getChildAt(1);
        assertEquals(NativeBridge.lookup(3513), tagged.getTag());
        assertEquals(View.GONE, tagged.getVisibility());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void launchWithTheBackgroundExtraMovesTheTaskBackAndStillLoads() {
        // The extra moves the task to the back at launch, but the page still loads.
        Intent intent = PluginHarness.launchIntent().putExtra(NativeBridge.lookup(3515), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(START_PAGE, shadowOf((WebView) content(activity).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void fontScaleStaysOne() {
        // A system font scale of 2 is overridden; the activity's configuration keeps 1.
        RuntimeEnvironment.setFontScale(2f);
        assertEquals(1f, PluginHarness.start().activity.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void closeHidesTheTaggedWebViewAndBackThenGoesBackInTheCordovaWebView() {
        PluginHarness app = PluginHarness.start();
        MainActivity activity = app.activity;
        content(activity).getChildAt(1).setVisibility(View.VISIBLE);
        // Calls the NativeWebview plugin's close as the page would, and waits for its result.
        assertEquals(PluginResult.Status.OK.ordinal(), app.await(app.exec("NativeWebview", "close", "[]")).getStatus());
        assertEquals(View.GONE, content(activity).getChildAt(1).getVisibility());
        ShadowWebView cordovaView = shadowOf((SystemWebView) content(activity).getChildAt(0));
        // After close, back goes through the Cordova view's history rather than the tagged view.
        cordovaView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, cordovaView.getGoBackInvocations());
    }

    @Test
    public void backWithTheTaggedWebViewShownAsksThePageAndCanShowTheExitDialog() {
        MainActivity activity = PluginHarness.start().activity;
        WebView tagged = (WebView) content(activity).getChildAt(1);
        tagged.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        ShadowWebView page = shadowOf(tagged);
        // The script's text and the page's answer are hidden (tok 3514 / 4975): the answer is fed in.
        assertEquals(NativeBridge.lookup(3514), page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(NativeBridge.lookup(4975));
        // The page's answer is handled on the main looper; idling runs it so the dialog gets
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        // An earlier test's activity may show Cordova's load-timeout error meanwhile: take this activity's dialog.
        AlertDialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // A dialog's context is a wrapper, and its base context identifies the owning
            // activity.
            if (((ContextWrapper) shown.getContext()).getBaseContext() == activity) dialog = (AlertDialog) shown;
        }
        assertTrue(page.wasClearHistoryCalled());
        assertEquals(NativeBridge.lookup(3509), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(NativeBridge.lookup(3511), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    private static Intent checkIntent() {
        // The launch action with a URL extra, which resume checks.
        return new Intent(NativeBridge.decode(3866)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(NativeBridge.decode(3857), "http://127.0.0.1/file.pdf");
    }

    @Test
    public void aLaunchUrlThatPassedItsCheckIsNotCheckedAgainAtResume() {
        // A passed check keeps the URL under 7159 (CertificateVerifier:232); passing stops at the hidden prefix 3843 (:102).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(NativeBridge.decode(7159), "http://127.0.0.1/file.pdf")
                .putString(NativeBridge.decode(3871), "kept").commit();
        // Pausing and resuming runs resume again with the URL already recorded as passed.
        Robolectric.buildActivity(MainActivity.class, checkIntent()).setup().pause().resume();
        assertTrue(prefs.contains(NativeBridge.decode(3871))); // a check clears it first (:162)
    }

    @Test
    public void resumeChecksTheLaunchUrlAndAFailedCheckEndsTheAppAfterWhiteScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NativeBridge.decode(3871), "stale").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, checkIntent()).setup().get();
        // The stale value is cleared as soon as the check starts.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(NativeBridge.decode(3871)));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = null;
        // The check's result arrives asynchronously, so the test polls for up to about 5 seconds
        // (500 × 10 ms) for WhiteScreen to start.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivityForResult();
        }
        // Request code 1000 carries WhiteScreen's result, and RESULT_OK then ends the app.
        assertEquals(1000, started.requestCode);
        assertEquals(WhiteScreen.class.getName(), started.intent.getComponent().getClassName());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaunchWithoutAnActionStartsAndACheckWithoutItsUrlFailsAsABadUrlDoes() throws Exception {
        // An explicit intent has no action (CertificateVerifier:191).
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(START_PAGE, shadowOf((WebView) content(plain).getChildAt(0)).getLastLoadedUrl());
        // The launch action without its URL extra (tok 3857), and a deep link path (tok 3869) without its file parameter (tok 3860).
        Intent noUrl = new Intent(NativeBridge.decode(3866)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Intent noFile = new Intent(Intent.ACTION_VIEW, Uri.parse(NativeBridge.decode(3869))).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Both malformed launches must reach WhiteScreen, just as a URL that fails its check does.
        for (Intent intent : new Intent[] {noUrl, noFile}) {
            ShadowActivity shadow = shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
            ShadowActivity.IntentForResult started = null;
            // The same polling as the previous test, since the failure arrives asynchronously.
            for (int i = 0; i < 500 && started == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadow.getNextStartedActivityForResult();
            }
            assertEquals(WhiteScreen.class.getName(), started.intent.getComponent().getClassName());
        }
    }
}
