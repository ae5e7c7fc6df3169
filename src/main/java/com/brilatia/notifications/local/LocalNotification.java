package com.brilatia.notifications.local;

import android.content.Context;

import com.brilatia.notifications.model.NotificationQuery;

import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * A notification that the app shows itself. Its id is the options' id field (the key that
 * BEANotification reads an update's id from), a whole number; "at" is when it is shown, in
 * milliseconds since the epoch (none or a past time: at once). It is scheduled until then and
 * triggered after.
 */
public class LocalNotification extends NotificationQuery {
	public LocalNotification(JSONObject options) {
		super(options);
	}

	public String getId() {
		// Read as text; post and the store parse it with Integer.parseInt, so an id that is not a
		// whole number throws NumberFormatException there.
		return options.optString(NativeBridge.get(2248));
	}

	long getTriggerAt() {
		return options.optLong("at");
	}

	boolean isType(QueryType type) {
		// ALL matches all; otherwise SCHEDULED means a time still ahead, TRIGGERED one at or
		// before now, including no time, read as 0.
		return type == QueryType.ALL || (type == QueryType.SCHEDULED) == (getTriggerAt() > System.currentTimeMillis());
	}

	void post(Context context) {
		post(context, Integer.parseInt(getId()));
	}
}
