/*
 * When the messaging library issues a new token, writes it under a key in one preferences file and
 * also into the package-named file that BEANotification.registerFcmToken writes, so either path
 * leaves the latest token there. The second write uses commit, which finishes writing to disk
 * before returning.
 */
package com.brilatia.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.bridge2.NativeBridge;

public class BEANotificationInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        String newToken = NativeBridge.get(3420) + token;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(NativeBridge.get(3421), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NativeBridge.get(3422), token);
        editor.apply();

        SharedPreferences settings = getSharedPreferences(getPackageName()+ NativeBridge.get(6605), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(NativeBridge.get(6606), token);
        edit.commit();

        super.onNewToken(token);
    }
}
