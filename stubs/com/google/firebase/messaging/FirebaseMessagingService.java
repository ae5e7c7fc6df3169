/*
 * Stand-in for Firebase Cloud Messaging's service base class (not served by the registries
 * here): a plain Service whose message and token callbacks do nothing until a subclass overrides
 * them. No push server is reached.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
