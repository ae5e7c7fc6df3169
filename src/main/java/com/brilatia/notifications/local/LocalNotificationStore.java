package com.brilatia.notifications.local;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilatia.notifications.model.NotificationQuery.QueryType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local notifications kept on the device (their options, by id, in shared preferences). A
 * scheduled one gets an alarm that starts NotificationTriggerReceiver at its time; a due one is
 * posted at once.
 */
public class LocalNotificationStore {
	private final Context context;
	private final SharedPreferences prefs;

	private LocalNotificationStore(Context context) {
		this.context = context;
		// The file is named after this class, so its keys are only notification ids; getIds and
		// list take every key as one.
		this.prefs = context.getSharedPreferences(LocalNotificationStore.class.getName(), Context.MODE_PRIVATE);
	}

	/** The store keeps no state of its own, so each caller may have its own instance. */
	public static LocalNotificationStore getInstance(Context context) {
		return new LocalNotificationStore(context.getApplicationContext());
	}

	public LocalNotification add(JSONObject options) {
		LocalNotification note = new LocalNotification(options);
		// scheduled or posted first: an id that is not a whole number throws there, before anything is kept
		schedule(note);
		// commit() writes before returning; adding an id again replaces its options.
		prefs.edit().putString(note.getId(), options.toString()).commit();
		return note;
	}

	/** Merges the updates into the kept options and schedules or posts the result again. */
	public LocalNotification update(String id, JSONObject updates) {
		LocalNotification note = fetchById(id);

		if (note == null) {
			return null;
		}

		// A fresh parse, so changing it in place touches the store only through add.
		JSONObject options = note.options;
		for (Iterator<String> keys = updates.keys(); keys.hasNext();) {
			String key = keys.next();
			try {
				options.put(key, updates.get(key));
			} catch (JSONException e) {
			}
		}
		// Schedules again with the merged time; the PendingIntent matches the old one, so its
		// alarm is replaced.
		return add(options);
	}

	public LocalNotification fetch(String id) {
		return fetchById(id);
	}

	public LocalNotification fetchById(String id) {
		try {
			String json = prefs.getString(id, null);
			// A missing key and unreadable JSON both give null.
			return json == null ? null : new LocalNotification(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Removes the triggered notifications from the status bar and the store; scheduled ones stay. */
	public void clearAll() {
		for (LocalNotification note : list(QueryType.TRIGGERED)) {
			// Removing here is fine: list returned its own list, built before this loop.
			prefs.edit().remove(note.getId()).commit();
			context.getSystemService(NotificationManager.class).cancel(Integer.parseInt(note.getId()));
		}
	}

	/** Cancels every alarm and shown notification and empties the store. */
	public void cancelAll() {
		for (LocalNotification note : list(QueryType.ALL)) {
			// Cancelled through an intent equal to the scheduled one (same component and request
			// code), so the alarm matches.
			context.getSystemService(AlarmManager.class).cancel(triggerIntent(note));
		}
		// Cancels every notification this app shows, pushed ones too.
		context.getSystemService(NotificationManager.class).cancelAll();
		prefs.edit().clear().commit();
	}

	public List<String> getIds() {
		return new ArrayList<String>(prefs.getAll().keySet());
	}

	public List<Integer> getIdsByType(QueryType type) {
		List<Integer> ids = new ArrayList<Integer>();
		for (LocalNotification note : list(type)) {
			ids.add(Integer.valueOf(note.getId()));
		}
		return ids;
	}

	public List<JSONObject> getByIds(QueryType type, List<String> ids) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (LocalNotification note : list(type)) {
			if (ids.contains(note.getId())) {
				found.add(note.options);
			}
		}
		return found;
	}

	public List<JSONObject> getByType(QueryType type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (LocalNotification note : list(type)) {
			found.add(note.options);
		}
		return found;
	}

	public boolean exists(String id) {
		return prefs.contains(id);
	}

	public boolean existsByType(String id, QueryType type) {
		LocalNotification note = fetchById(id);
		return note != null && note.isType(type);
	}

	private List<LocalNotification> list(QueryType type) {
		List<LocalNotification> notes = new ArrayList<LocalNotification>();
		// Every key is taken as an id; a value that does not parse is skipped.
		for (String id : prefs.getAll().keySet()) {
			LocalNotification note = fetchById(id);
			if (note != null && note.isType(type)) {
				notes.add(note);
			}
		}
		return notes;
	}

	private void schedule(LocalNotification note) {
		if (note.isType(QueryType.SCHEDULED)) {
			// RTC_WAKEUP is wall-clock time and wakes the device; from API 19 set is inexact, so
			// it may fire late.
			context.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, note.getTriggerAt(), triggerIntent(note));
		} else {
			// A due note first cancels any pending alarm, so it is not posted a second time.
			context.getSystemService(AlarmManager.class).cancel(triggerIntent(note));
			note.post(context);
		}
	}

	private PendingIntent triggerIntent(LocalNotification note) {
		Intent intent = new Intent(context, NotificationTriggerReceiver.class).putExtra(NotificationTriggerReceiver.EXTRA_ID, note.getId());
		// The id is the request code, so each id gets its own PendingIntent; FLAG_UPDATE_CURRENT
		// refreshes its extra.
		return PendingIntent.getBroadcast(context, Integer.parseInt(note.getId()), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
