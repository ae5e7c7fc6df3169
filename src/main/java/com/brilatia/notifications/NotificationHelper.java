/*
 * Static helpers over two preferences files, one holding the channel index and one holding the
 * vibration flag, plus checks that classify incoming push messages.
 */
package com.brilatia.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class NotificationHelper {
	public static String channelIdFor(Context context, String channelId) {
		// The channel id is the base id, the marker and the current stored index.
		return channelId + NativeBridge.get(4493) + getChannelIndex(context);
	}

	public static int getChannelIndex(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NativeBridge.get(4502), Context.MODE_PRIVATE);
		// Defaults to 0 when no index has been saved.
		return preferences.getInt(NativeBridge.get(4503), 0);
	}

	public static boolean isVibrationEnabled(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(NativeBridge.get(4504), Context.MODE_PRIVATE);
		// Defaults to true, so vibration is on until it is saved as off.
		return preferences.getBoolean(NativeBridge.get(4505), true);
	}

	public static boolean hasFlagData(RemoteMessage firebaseMessage) {
		try {
			if (firebaseMessage.getData() != null) {
				// A missing key makes get return null, and the resulting exception is caught, so
				// such messages return false.
				return firebaseMessage.getData().get(NativeBridge.get(4498)).equals(NativeBridge.get(4499));
			}
		} catch (Exception ex) {
		}

		return false;
	}

	public static boolean hasJsonPayload(RemoteMessage firebaseMessage) {
		// True only when the key is present and its value parses as a JSON object that has the
		// second key; text that is not valid JSON returns false.
		if (firebaseMessage.getData().containsKey(NativeBridge.get(4500))) {
			String json = firebaseMessage.getData().get(NativeBridge.get(4500));

			try {
				JSONObject message = new JSONObject(json);

				if (message.has(NativeBridge.get(4501))) {
					return true;
				}
			} catch (JSONException jsonEx) {
			} // not valid JSON
		}

		return false;
	}

	public static void saveChannelIndex(Context context, int index) {
		SharedPreferences preferences = context.getSharedPreferences(NativeBridge.get(4502), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(NativeBridge.get(4503), index);
		// commit writes synchronously, so the new index is on disk before recreateChannels builds
		// the new ids.
		editor.commit();
	}

	public static void saveVibrationEnabled(Context context, boolean enabled) {
		SharedPreferences preferences = context.getSharedPreferences(NativeBridge.get(4504), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(NativeBridge.get(4505), enabled);
		editor.commit();
	}
}
