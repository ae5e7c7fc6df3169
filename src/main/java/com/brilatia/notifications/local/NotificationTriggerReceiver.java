package com.brilatia.notifications.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Started by the alarm of a scheduled local notification: posts the notification, if it is still
 * kept.
 */
public class NotificationTriggerReceiver extends BroadcastReceiver {
	static final String EXTRA_ID = "id";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A note removed from the store before its alarm gives null and is not posted.
		LocalNotification note = LocalNotificationStore.getInstance(context).fetchById(intent.getStringExtra(EXTRA_ID));

		if (note != null) {
			note.post(context);
		}
	}
}
