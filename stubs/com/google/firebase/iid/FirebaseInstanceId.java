/*
 * Stand-in for Firebase's instance id (not served by the registries here): the token is a random
 * id made once and kept in the app's preferences on the device. No Firebase server is reached.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            // Real Firebase gets the application context from its start-up provider.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            final String result = token;
            return new Task<InstanceIdResult>(() -> result, null);
        } catch (Exception e) {
            return new Task<InstanceIdResult>(null, e);
        }
    }
}
