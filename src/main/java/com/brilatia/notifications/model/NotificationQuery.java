package com.brilatia.notifications.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.brilatia.notifications.NotificationHelper;
import com.brilatia.notifications.setup.SetupHelper;

import org.json.JSONObject;

/**
 * A notification's options as the page gives them. The string form is the options' JSON, which is
 * what the page gets with an event. The title and text shown are the options' "title" and "text".
 */
public class NotificationQuery {
	public enum QueryType { ALL, SCHEDULED, TRIGGERED }

	/**
	 * Public and mutable: the store's update writes into it in place.
	 */
	public final JSONObject options;

	public NotificationQuery(JSONObject options) {
		this.options = options;
	}

	/**
	 * Posts the notification under the given id on the app's channel; a later post under the same id
	 * replaces it.
	 */
	public void post(Context context, int id) {
		// From API 26 a channel is needed; this uses the same channelIdFor call with CHANNEL_ID as
		// SetupHelper, so it posts on the channel created there.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, NotificationHelper.channelIdFor(context, SetupHelper.CHANNEL_ID))
				: new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(options.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
				.setContentText(options.optString("text"))
				.setAutoCancel(true);
		context.getSystemService(NotificationManager.class).notify(id, builder.build());
	}

	@Override
	public String toString() {
		return options.toString();
	}
}
