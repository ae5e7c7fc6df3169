/*
 * execute handles two actions. The dialog action takes one options object and either dismisses the
 * current dialog, updates its message and accessibility text, or builds a new dialog. The URL
 * action keeps its callback and arguments in pendingCallback and pendingArgs, then opens the URL
 * at once or after a permission request. The dialog field is shared by every path, and each show
 * path dismisses it on the UI thread before creating a new one, so a new dialog replaces the old
 * one. Button presses and back-cancels each answer the same callback with an OK result that
 * carries its own decoded string.
 */
package com.brilatia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/*
 * Cordova plugin that shows, updates and dismisses native alert dialogs and opens URLs.
 */
public class AlertDialog extends CordovaPlugin {
    /**
     * Written and cleared only inside runnables posted to the UI thread, and read by updateDialog,
     * which execute also runs on the UI thread. It is null before the first show and after a
     * dismiss request; a dialog closed by its own buttons keeps its reference.
     */
    private android.app.AlertDialog dialog;
    /**
     * These are the options from the most recent show, update or dismiss call. showAlert keeps
     * them before posting its UI runnable, so a later call does not change the shown alert.
     */
    private JSONObject options;

    //Private callback for openURL functionality
    private CallbackContext pendingCallback;
    //Holds the arguments for the openUrl action
    private JSONArray pendingArgs;

    /**
     * Rewrites the first argument with a decoded regex replacement and wraps it in a decoded
     * format template when it lacks a decoded prefix. It then starts an activity whose intent
     * action depends on hasTelephony and whose package comes from resolveBrowserPackage. Success
     * or failure goes to pendingCallback, so that field must be set before this runs. A
     * JSONException from reading the argument is thrown to the caller rather than reported.
     */
    private void openUrl(JSONArray args) throws JSONException {
        String url = args.getString(0).replaceAll(NativeBridge.decode(1692), NativeBridge.decode(1693));

        if (!url.startsWith(NativeBridge.decode(1694))) {
            url = String.format(NativeBridge.decode(1695), url);
        }

        try {
            Intent intent = new Intent(hasTelephony() ? NativeBridge.decode(1696) : NativeBridge.decode(1697));
            intent.setData(Uri.parse(url));
            // The package is resolved against this same intent, so the query sees the chosen
            // action and the parsed URL. Any exception from the lookup, launch or parse ends in
            // the catch below and sends the decoded error string.
            intent.setPackage(resolveBrowserPackage(intent));

            cordova.getActivity().startActivity(intent);
            pendingCallback.success();
        } catch (Exception e) {
            pendingCallback.error(NativeBridge.decode(1698));
        }
    }

    /**
     * The OK result is sent straight away, before the posted runnable has dismissed anything. With
     * no activity nothing is dismissed, but the callback still succeeds. The options argument is
     * not read.
     */
    private void dismissDialog(JSONObject options, final CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();

        // Dismiss existing dialog
        if (activity != null) {
            Runnable dismiss = new Runnable() {
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            };
            activity.runOnUiThread(dismiss);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(1699)));
    }

    // Picks a package for the intent from the activities that can handle it
    private String resolveBrowserPackage(Intent intent){
        PackageManager pm = cordova.getActivity().getPackageManager();

        // Entries are checked in the order the package manager returns them. For each entry the
        // first two decoded names are tested before the third, so the first entry that matches any
        // of them decides. If no entry matches, a fixed decoded default package is returned.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for(int i = 0; i < list.size(); i ++) {
            if (list.get(i).toString().toLowerCase().contains(NativeBridge.decode(1700))) {
                return NativeBridge.decode(1700);
            }
            if (list.get(i).toString().toLowerCase().contains(NativeBridge.decode(1701))) {
                return NativeBridge.decode(1701);
            }
            else if (list.get(i).toString().toLowerCase().contains(NativeBridge.decode(1702))) {
                // The package is cut from the entry's string form: the text after the first match
                // of one decoded separator, up to the first match of another. split treats both
                // separators as regular expressions. If the first separator is absent, index 1
                // throws, and openUrl's catch reports that as an error.
                return list.get(i).toString().split(NativeBridge.decode(1703))[1].split(NativeBridge.decode(1704))[0];
            }
        }
        return NativeBridge.decode(1705);
    }

    /**
     * True only when the telephony service exists and reports a phone type other than none. A
     * device without a phone radio gets false and therefore the other intent action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(NativeBridge.decode(1706));
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Used when neither the all-caps nor the non-cancelable flag is set. A button whose name is
     * null is left off the dialog. The three listeners share one callback, so a press of either
     * button and a back-cancel each send their own decoded OK string.
     */
    private void showAlert(final String title, final String message, final String okButton, final String cancelButton, final CallbackContext callbackContext){
        Activity activity = cordova.getActivity();
        final JSONObject options = this.options;

        // Display dialog
        if (activity != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Dismiss existing dialogs
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(cordova.getActivity());
                    dlg.setTitle(title);
                    dlg.setMessage(message);

                    if(okButton != null){
                        dlg.setPositiveButton(okButton,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface arg0, int arg1){
                                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(7746)));
                                    }
                                }
                        );
                    }

                    if(cancelButton != null){
                        dlg.setNegativeButton(cancelButton,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface arg0, int arg1){
                                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(7763)));
                                    }
                                }
                        );
                    }

                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
                        public void onCancel (DialogInterface dialog) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(7734)));

                        }
                    });

                    // The dialog is created before the accessibility delegate is attached, so its
                    // window already exists; show runs last.
                    dialog = dlg.create();

                    // These are the options that execute stored for this show call.
                    if (options.has(NativeBridge.decode(7471))) {
                        final String contentDescription = options.optString(NativeBridge.decode(7471));
                        // An empty content description counts as absent and keeps the default
                        // accessibility behaviour.
                        if (contentDescription.length() > 0) {
                            try {
                                // For every accessibility event on the window, the delegate looks
                                // for a child TextView whose text equals the message. It gives
                                // that view the content description and adds the description to
                                // the event's text. A failure while attaching the delegate, such
                                // as a null window, is swallowed and the dialog is still shown.
                                Objects.requireNonNull(dialog.getWindow()).getDecorView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
                                    @Override
                                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                                        ArrayList<View> dialogViews = new ArrayList<View>();
                                        host.addChildrenForAccessibility(dialogViews);
                                        Iterator<View> it = dialogViews.iterator();
                                        while (it.hasNext()) {
                                            View view = it.next();
                                            if (view instanceof TextView && message.contentEquals(((TextView) view).getText())) {
                                                view.setContentDescription(contentDescription);
                                                event.getText().add(contentDescription);
                                            }
                                        }
                                        super.onInitializeAccessibilityEvent(host, event);
                                    }
                                });
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    dialog.show();
                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Same flow as showAlert, with two extra flags and its own decoded result strings, but no
     * accessibility handling. notCancelable turns off back-button and outside-touch cancelling, so
     * only the buttons can answer the callback.
     */
    private void showConfirm(final String title, final String message, final String okButton, final String cancelButton, final boolean isAllCaps, final boolean notCancelable, final CallbackContext callbackContext) {
        Activity activity = cordova.getActivity();

        // Display dialog
        if (activity != null) {
            Runnable runnable = new Runnable() {
                public void run() {
                    // Dismiss existing dialogs
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    android.app.AlertDialog.Builder dlg = new android.app.AlertDialog.Builder(cordova.getActivity());
                    dlg.setTitle(title);
                    dlg.setMessage(message);

                    if (notCancelable) {
                        dlg.setCancelable(false);
                    }

                    if(okButton != null){
                        dlg.setPositiveButton(okButton,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface arg0, int arg1){
                                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(2552)));
                                    }
                                }
                        );
                    }

                    if(cancelButton != null){
                        dlg.setNegativeButton(cancelButton,
                                new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface arg0, int arg1){
                                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(2576)));
                                    }
                                }
                        );
                    }

                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener () {
                        public void onCancel (DialogInterface dialog) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(2577)));

                        }
                    });

                    if(isAllCaps){
                        // When isAllCaps is true the buttons show their text as given rather than
                        // in capitals. The buttons are looked up after show, once the dialog has
                        // built its views. The null checks cover a dialog created without that
                        // button.
                        dialog = dlg.create();
                        dialog.show();

                        /**
                         * This clause fetches the dialog buttons and prevents them from using all caps.
                         */
                        Button positive = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                        if(positive != null){
                            positive.setAllCaps(false);
                        }

                        Button negative = dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                        if(negative != null){
                            negative.setAllCaps(false);
                        }
                    } else {
                        dialog = dlg.create();
                        dialog.show();
                    }

                }
            };
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * execute posts this to the UI thread. A message of length zero leaves the current text in
     * place. The content description is set only on a TextView whose text equals the new message,
     * so without a new message no view gets it. With no dialog, only the OK result is sent.
     */
    private void updateDialog(JSONObject options, final CallbackContext callbackContext) {
        // Update message and accessibility text of the current dialog, if any
        if (dialog != null) {
            String message = options.optString(NativeBridge.decode(1714), NativeBridge.decode(1707));
            if (message.length() > 0) {
                dialog.setMessage(message);
            }

            String contentDescription = options.optString(NativeBridge.decode(7471), NativeBridge.decode(1707));
            if (contentDescription.length() > 0) {
                try {
                    View decorView = Objects.requireNonNull(dialog.getWindow()).getDecorView();
                    ArrayList<View> dialogViews = new ArrayList<View>();
                    decorView.addChildrenForAccessibility(dialogViews);
                    Iterator<View> it = dialogViews.iterator();
                    while (it.hasNext()) {
                        View view = it.next();
                        // Unlike the delegate in showAlert, this sets the description once, right
                        // away, and adds nothing to later accessibility events.
                        if (view instanceof TextView && message.length() > 0 && message.contentEquals(((TextView) view).getText())) {
                            view.setContentDescription(contentDescription);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(1707)));
    }


    @Override
    public boolean execute(final String action, final JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Option keys and action names are decoded again on every call.
        String titleKey = NativeBridge.decode(1715);
        String messageKey = NativeBridge.decode(1714);
        String dismissKey = NativeBridge.decode(1713);
        String updateKey = NativeBridge.decode(1712);
        String allCapsKey = NativeBridge.decode(1711);
        String notCancelableKey = NativeBridge.decode(1710);

        try {
            if (action.equals(NativeBridge.decode(1716))) {
                JSONObject options = data.getJSONObject(0);
                // Stored before any branch so showAlert can read it. Dismiss and update calls also
                // replace it.
                this.options = options;

                // Dismiss dialog if requested
                if ((options.has(dismissKey)) && (1 == options.optInt(dismissKey, 0))) {
                    dismissDialog(options, callbackContext);
                    return true;
                }

                // Update dialog if requested
                if ((options.has(updateKey)) && (1 == options.optInt(updateKey, 0))) {
                    // The dialog's views may only be changed on the UI thread.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateDialog(options, callbackContext);
                        }
                    });
                    return true;
                }

                // Verify parameterization of dialog
                if (!options.has(titleKey)) {return false;}
                if (!options.has(messageKey)) {return false;}

                boolean isAllCaps = false;
                try {
                    if (options.has(allCapsKey)) {
                        // getString also turns a boolean into text, so true and "true" both enable
                        // the flag, in any letter case. Any other value gives false, and a failure
                        // is only printed.
                        isAllCaps = Boolean.parseBoolean(options.getString(allCapsKey));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                boolean notCancelable = false;
                try {
                    if (options.has(notCancelableKey)) {
                        notCancelable = Boolean.parseBoolean(options.getString(notCancelableKey));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                /*
                 * display the dialog; the confirm variant handles the all-caps and non-cancelable options
                 */
                String cancelButtonKey = NativeBridge.decode(1717);
                String okButtonKey = NativeBridge.decode(1718);
                if (!isAllCaps && !notCancelable) {
                    // optString with a null fallback keeps a missing button name as null, so that
                    // button is left off the dialog.
                    showAlert(options.optString(titleKey), options.optString(messageKey),
                            options.optString(okButtonKey, null),
                            options.optString(cancelButtonKey, null),
                            callbackContext
                    );
                } else {
                    showConfirm(options.optString(titleKey), options.optString(messageKey),
                            options.optString(okButtonKey, null),
                            options.optString(cancelButtonKey, null),
                            isAllCaps,
                            notCancelable,
                            callbackContext
                    );
                }
                return true;
            } else if(action.equals(NativeBridge.decode(1719))) {
                // Kept in fields because the permission path finishes in
                // onRequestPermissionResult. A second URL call before that answer overwrites both
                // fields.
                pendingCallback = callbackContext;
                pendingArgs = data;

                // When the decoded permission is already held, the URL opens at once. Otherwise
                // the request uses code 0, the only code onRequestPermissionResult acts on.
                if(cordova.hasPermission(NativeBridge.decode(1721))){
                    openUrl(pendingArgs);
                } else {
                    this.requestPhonePermission(0);
                }
                return true;
            }
        } catch (JSONException e) {
            // A JSONException from reading arguments, including one thrown from openUrl, makes
            // execute return false.
            e.printStackTrace();
            return false;
        }
        return false;
    }

    protected void requestPhonePermission(int requestCode) {
        cordova.requestPermission(this, requestCode, NativeBridge.decode(1721));
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The first denied result sends an ERROR with the number 20 and stops. An empty
        // grantResults array counts as granted and reaches the switch.
        for(int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                pendingCallback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 20));
                return;
            }
        }

        switch(requestCode) {
            case 0:
                openUrl(pendingArgs);
                break;
        }
    }
}
