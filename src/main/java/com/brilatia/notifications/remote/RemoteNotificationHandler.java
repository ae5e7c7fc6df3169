package com.brilatia.notifications.remote;

import android.content.Context;

import com.brilatia.notifications.BEANotification;
import com.brilatia.notifications.model.NotificationQuery;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * Pushed messages: each is posted as a notification and handed to the page as an event (queued
 * until the page is ready). A JSON message is the push data's pairs; its text is the payload's
 * required field (the keys that NotificationHelper sorts by), or else its own "text". Any other
 * message is shown as it is.
 */
public class RemoteNotificationHandler {
	public static final String MESSAGE_EVENT = "message";
	public static final String FLAG_EVENT = "flag";

	public static void handleMessage(Context context, String message, boolean isJson, boolean showNotification) {
		handle(context, message, isJson, showNotification, MESSAGE_EVENT);
	}

	public static void handleFlagMessage(Context context, String message, boolean isJson, boolean showNotification) {
		handle(context, message, isJson, showNotification, FLAG_EVENT);
	}

	private static void handle(Context context, String message, boolean isJson, boolean showNotification, String event) {
		JSONObject options = new JSONObject();

		try {
			if (!isJson) {
				options.put("text", message);
			} else {
				options = new JSONObject(message);
				if (options.has(NativeBridge.get(4500))) {
					// The field holds JSON as a string, so it is parsed again; if that fails, the
					// catch below drops all options.
					options.put("text", new JSONObject(options.getString(NativeBridge.get(4500))).optString(NativeBridge.get(4501)));
				}
			}
		} catch (JSONException e) {
			// Unreadable JSON gives empty options, but the notification and event still go out.
			options = new JSONObject();
		}

		NotificationQuery note = new NotificationQuery(options);

		if (showNotification) {
			// The id is the message's hash, so the same message replaces its earlier notification,
			// and different messages with equal hashes replace each other.
			note.post(context, message.hashCode());
		}

		BEANotification.dispatchEvent(event, note);
	}
}
