package com.brilatia.notifications.setup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.brilatia.notifications.NotificationHelper;

/**
 * Creates the app's notification channel under its current id (base id, marker, channel index) with
 * the stored vibration setting. A channel that exists already is left as it is.
 */
public class SetupHelper {
	public static final String CHANNEL_ID = "notifications";

	public static void setUp(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id comes from channelIdFor, the same call NotificationQuery makes when posting.
			NotificationChannel channel = new NotificationChannel(NotificationHelper.channelIdFor(context, CHANNEL_ID),
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(true);
			// Read only when the channel is created; an existing channel keeps its setting, so a
			// change takes effect only under a new channel id.
			channel.enableVibration(NotificationHelper.isVibrationEnabled(context));
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
