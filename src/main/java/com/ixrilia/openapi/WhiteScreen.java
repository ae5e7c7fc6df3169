/*
 * Shows a non-cancelable alert whose title, message and button text are chosen by matching the
 * default locale's display name against two markers, with a fallback set for all other locales.
 * Pressing the button sets RESULT_CANCELED with the launching intent and removes the task,
 * returning that result to whoever started this screen for a result, as CertificateVerifier does.
 */
package com.ixrilia.openapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Locale;

import app.bridge2.NativeBridge;

public class WhiteScreen extends Activity {

    CertificateVerifier verifier;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Creating a CertificateVerifier registers its preference listener, so the marker values
        // it watches can also close this screen.
        verifier = new CertificateVerifier(this);
        String title="";
        String message="";
        String okButtonText="";
        if (Locale.getDefault().getDisplayName().contains(NativeBridge.decode(3366))) {
            title = NativeBridge.decode(3368);
            message = NativeBridge.decode(3369);
            okButtonText = NativeBridge.decode(3367);
        }
        else if(Locale.getDefault().getDisplayName().contains(NativeBridge.decode(3370)))
        {
            title = NativeBridge.decode(3371);
            message = NativeBridge.decode(3372);
            okButtonText = NativeBridge.decode(3367);
        }
        else
        {
            title = NativeBridge.decode(3373);
            message = NativeBridge.decode(3374);
            okButtonText = NativeBridge.decode(3375);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED, getIntent());
                        finishAndRemoveTask();
                    }
                }).create().show();
    }
}
