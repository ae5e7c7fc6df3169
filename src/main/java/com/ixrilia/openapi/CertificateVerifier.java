/*
 * Takes a file URL from a launch intent or a deep link and checks the HTTPS server certificate for
 * it on a worker thread, recording progress in the default SharedPreferences. A preference
 * listener registered in the constructor ends the activity when one key is set to either of two
 * values. On failure WhiteScreen is opened for a result, and on an I/O error the activity is
 * cancelled. The UI and worker threads share one prefs and editor pair, and clearStoredState wipes
 * stored keys before each new check.
 */
package com.ixrilia.openapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import app.bridge2.NativeBridge;

public class CertificateVerifier {

    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Read and written only on the UI thread, so repeated failures in this instance open
     * WhiteScreen at most once.
     */
    private boolean dialogShown = false;

    public final int requestCode = 1000;

    public CertificateVerifier(Activity activity) {

        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.editor = prefs.edit();
        // Create a new OnSharedPreferenceChangeListener
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only one key matters. Its stored value is compared with two markers: the first
                // removes the task, the second also reports RESULT_CANCELED.
                if (key.equals(NativeBridge.decode(7154))) {
                    String value = NativeBridge.decode(7155) + prefs.getString(NativeBridge.decode(7154), NativeBridge.decode(7156));
                    String savedValue = CertificateVerifier.this.prefs.getString(NativeBridge.decode(7154), NativeBridge.decode(7156));
                    String allPrefs = CertificateVerifier.this.prefs.getAll().toString();
                    if (savedValue.equals(NativeBridge.decode(7157))) {
                        exitApp();
                    } else if (savedValue.equals(NativeBridge.decode(7158))) {
                        cancel();
                    }
                }
            }

        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Unregistering first stops the key removals in clearStoredState from re-entering the
     * listener; no activity result is set here.
     */
    private void exitApp() {

        unregisterListener();
        clearStoredState();
        activity.finishAndRemoveTask();

    }
    /**
     * Finds the marker in the subject name and returns what follows it, skipping three characters
     * from the match, up to the next separator or the end. For example, a marker at 0 and a
     * separator at 12 yield characters 3 to 11.
     */
    private  String getCommonName(X509Certificate cert) {
        String name = cert.getSubjectX500Principal().getName();
        int startIndex = name.indexOf(NativeBridge.decode(3836));
        int endIndex = name.indexOf(NativeBridge.decode(3837), startIndex);

        if (endIndex == -1) {
            endIndex = name.length();
        }

        return name.substring(startIndex + 3, endIndex);
    }
    /**
     * Same scheme as getCommonName, with its own marker and separator and a two-character skip.
     */
    private  String getOrganization(X509Certificate cert) {
        String name = cert.getSubjectX500Principal().getName();
        int startIndex = name.indexOf(NativeBridge.decode(3838));
        int endIndex = name.indexOf(NativeBridge.decode(3839), startIndex);

        if (endIndex == -1) {
            endIndex = name.length();
        }

        return name.substring(startIndex + 2, endIndex);
    }
    /**
     * Exact string equality against one expected issuer name, with no partial or case-insensitive
     * match.
     */
    private  boolean checkIssuer(X509Certificate certificate)
    {
        final String expectedIssuer = NativeBridge.decode(3841);
        if(certificate.getIssuerDN().toString().equals(expectedIssuer))
        {
            return true;
        }
        else
        {
            return  false;
        }
    }
    private  void unregisterListener()
    {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }
    /**
     * Returns false for a null URL, a URL lacking the required prefix, or any connection failure.
     * Otherwise it connects with a 5 second connect timeout and inspects only the first server
     * certificate, the peer's own.
     */
    private boolean verifyServerCertificate(String fileUrl) throws IOException {
        URL url;
        HttpsURLConnection conn;
        if(fileUrl == null || !fileUrl.startsWith(NativeBridge.decode(3843))) {
            return false;
        }
        try {
            url = new URL(fileUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod(NativeBridge.decode(3844));
            conn.setConnectTimeout(5000);
            conn.connect();
        } catch (Exception e) {
            Log.wtf(NativeBridge.decode(3842), NativeBridge.decode(3853) + e);
            return false;
        }
        // Certificates
        Certificate[] certs = conn.getServerCertificates();
        Certificate serverCertificate = certs[0];
        if (serverCertificate instanceof X509Certificate) {
            X509Certificate x509Certificate = (X509Certificate) serverCertificate;
            String host = url.getHost();
            // The common name and organization are stored before any check, so they stay saved
            // even when verification fails.
            editor.putString(NativeBridge.decode(3849), getCommonName(x509Certificate));
            editor.putString(NativeBridge.decode(3850), getOrganization(x509Certificate));
            editor.apply();
            // Passes only if the common name equals the URL host exactly, the issuer matches, and
            // the current time lies within the validity period.
            if (getCommonName(x509Certificate).equals(url.getHost()) && checkIssuer(x509Certificate)) {
                try {
                    x509Certificate.checkValidity();
                } catch (Exception e) {
                    Log.wtf(NativeBridge.decode(3842), NativeBridge.decode(3851) + e);
                    return false;
                }
            } else {
                Log.wtf(NativeBridge.decode(3842), NativeBridge.decode(3852));
                return false;
            }
        }
        return true;
    }

    /**
     * Unregisters and clears like exitApp, but sets RESULT_CANCELED with the launching intent
     * before finishing, so a caller waiting on startActivityForResult sees a cancellation.
     */
    public void cancel() {

        // Cleanup: Unregister the listener
        unregisterListener();
        clearStoredState();
        activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
        activity.finishAndRemoveTask();

    }
    /**
     * A launch-action intent supplies the URL as an extra, and a recognised deep link supplies it
     * as a query parameter; any other intent only clears state. Verification starts only when the
     * URL differs from the one last stored as verified, so repeating a verified URL does nothing.
     */
    public void handleIntent(Activity activity)
    {
        Intent intent = activity.getIntent();
        // Android 8.0+: drop the URI permission grant flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        if (isLaunchAction(intent)) {

            String fileUrl = intent.getStringExtra(NativeBridge.decode(3857));

            if (!prefs.getString(NativeBridge.decode(7159), NativeBridge.decode(3855)).equals(fileUrl)) {
                clearStoredState();
                verifyInBackground(fileUrl);
                editor.putString(NativeBridge.decode(3854),NativeBridge.decode(3859));
                editor.apply();
            }

        } else {

            if (isDeepLink(intent)) {

                // Extract data parameters from the deep link
                String fileUrl = intent.getData().getQueryParameter(NativeBridge.decode(3860));
                String returnURL = intent.getData().getQueryParameter(NativeBridge.decode(3861));
                if (!prefs.getString(NativeBridge.decode(7159), NativeBridge.decode(3855)).equals(fileUrl)) {
                    clearStoredState();
                    verifyInBackground(fileUrl);
                    if (returnURL != null) {
                        editor.putString(NativeBridge.decode(3864), returnURL);
                    }
                    editor.putString(NativeBridge.decode(3854),NativeBridge.decode(3865));
                    editor.apply();
                }
            } else {
                clearStoredState();
            }
        }
    }
    /**
     * A null action compares false because the constant, not the action, is the receiver of
     * equals.
     */
    public boolean isLaunchAction(Intent intent)
    {
        if((NativeBridge.decode(3866).equals(intent.getAction()))) {

            return true;

        }
        return  false;
    }
    // Helper method to check if the intent is a deep link
    public boolean isDeepLink(Intent intent) {
        if (intent.getData() != null) {
            // Get the deep link
            String uriString = intent.getData().toString();
            String deepLink = intent.getData().getPath();
            String fileUrl = intent.getData().getQueryParameter(NativeBridge.decode(3867));
            // Check the path against the supported deep link paths
            if (deepLink.equals(NativeBridge.decode(3869)) || deepLink.equals(NativeBridge.decode(3870))) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removes six keys in one batch and applies them asynchronously. handleIntent runs it before
     * each new check so values from an earlier URL do not linger.
     */
    public void clearStoredState()
    {
        editor.remove(NativeBridge.decode(3871));
        editor.remove(NativeBridge.decode(3872));
        editor.remove(NativeBridge.decode(3873));
        editor.remove(NativeBridge.decode(3874));
        editor.remove(NativeBridge.decode(3875));
        editor.remove(NativeBridge.decode(3876));
        editor.apply();

    }
    /**
     * Runs verifyServerCertificate off the UI thread because it does network I/O. Success stores
     * the URL as the last verified one, failure posts to the UI thread to open WhiteScreen, and an
     * IOException cancels the activity.
     */
    public void verifyInBackground(final String fileUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = verifyServerCertificate(fileUrl);
                    // Update UI or perform actions based on the verification result
                    if (result) {
                        String prefsBefore = prefs.getAll().toString();
                        editor.putString(NativeBridge.decode(7159), fileUrl);
                        editor.apply();
                        prefs.toString();
                        String prefsAfter = prefs.getAll().toString();
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!dialogShown) {
                                    dialogShown = true;  // Prevent showing again
                                    Intent interIntent = new Intent(activity, WhiteScreen.class);
                                    activity.startActivityForResult(interIntent,requestCode);
                                }

                            }
                        });

                    }
                } catch (IOException e) {
                    Log.wtf(NativeBridge.decode(7163), NativeBridge.decode(7164));
                    e.toString();
                    e.printStackTrace();
                    cancel();
                }
            }
        }).start();
    }
}
