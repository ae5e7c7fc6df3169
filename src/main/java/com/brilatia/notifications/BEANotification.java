/*
 * Implements a Cordova plugin that serves JavaScript requests about local notifications and
 * Android notification channels, and sends events back to the web view as JavaScript calls.
 * execute hands each action to a handler on the Cordova thread pool. Each handler reads or changes
 * the LocalNotificationStore and answers through the CallbackContext or through dispatchEvent.
 * Every outgoing script passes through runJavaScript, which holds scripts in a static queue until
 * the flush action marks the bridge ready. The static fields paused, ready, webView and the queue
 * are shared by all instances and are set by the lifecycle callbacks. On Android O and later, a
 * vibration change deletes every channel and creates it again under a new index suffix, because
 * Android does not let an app change the vibration of a channel it has already created.
 */
package com.brilatia.notifications;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.brilatia.notifications.local.LocalNotification;
import com.brilatia.notifications.local.LocalNotificationStore;
import com.brilatia.notifications.model.NotificationQuery;
import com.brilatia.notifications.setup.SetupHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class BEANotification extends CordovaPlugin {

	/**
	 * Starting value of paused, so events fired before the first resume report the paused state.
	 */
	private static Boolean initialPausedState = true;
	private static Boolean paused = initialPausedState;
	private static CordovaWebView webView = null;
	private static Boolean ready = false;
	/**
	 * Scripts queued while ready is false. Access is guarded by the class lock, because
	 * runJavaScript and flushPendingEvents are both static synchronized.
	 */
	private static ArrayList<String> pendingEvents = new ArrayList<String>();

	private com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPush pushClient = null;

	// API callbacks

	private void clearAllNotifications() {
		// The event carries no notification, only the current pause state.
		LocalNotificationStore.getInstance(this.cordova.getActivity()).clearAll();
		this.fireEvent(NativeBridge.get(2221));
	}

	private void fetchNotificationsByIds(JSONArray params) {
		for (int i = 0; i < params.length(); i++) {
			// An absent entry falls back to the default bridge string, and ids the store cannot
			// find send no event.
			String notId = params.optString(i, NativeBridge.get(2222));
			LocalNotification note = LocalNotificationStore.getInstance(this.cordova.getActivity()).fetchById(notId);

			if (note != null) {
				dispatchEvent(NativeBridge.get(2223), note);
			}
		}
	}

	private void cancelAllNotifications() {
		LocalNotificationStore.getInstance(this.cordova.getActivity()).cancelAll();
		this.fireEvent(NativeBridge.get(2224));
	}

	/**
	 * Sets ready first, so the nested runJavaScript calls post their scripts instead of queueing
	 * them again. They replay in the order they were queued. The nested calls take the same class
	 * lock again, which is allowed because the lock is reentrant, and no other thread can append
	 * to the list during the loop.
	 */
	private static synchronized void flushPendingEvents() {
		paused = false;
		ready = true;

		for (String script : pendingEvents) {
			runJavaScript(script);
		}

		pendingEvents.clear();
	}

	private void fireEvent(String eventName) {
		dispatchEvent(eventName, null);
	}

	/**
	 * Builds one script from prefix, event name, middle part, params and suffix. params is the
	 * pause state wrapped in the quote string. When a notification is given, params becomes
	 * notification.toString(), then the separator, then the quoted state.
	 */
	public static void dispatchEvent(String eventName, NotificationQuery notification) {
		String quote = NativeBridge.get(2225);
		// This local variable hides the static paused field; getPauseState still reads the static
		// one.
		String paused = quote + getPauseState() + quote;
		
		String params = paused;

		if (notification != null) {
			params = notification.toString() + NativeBridge.get(2226) + params;
		}

		String jsCallStr = NativeBridge.get(2227) + eventName + NativeBridge.get(2228) + params + NativeBridge.get(2229);
		runJavaScript(jsCallStr);
	}

	private void getAllNotifications(JSONArray params, CallbackContext callbackContext) {
		this.queryNotifications(params, NotificationQuery.QueryType.ALL, callbackContext);
	}

	private void getAllNotificationIds(CallbackContext callbackContext) {
		List<String> ids = LocalNotificationStore.getInstance(this.cordova.getActivity()).getIds();
		callbackContext.success(new JSONArray(ids));
	}

	private static String getPauseState() {
		return paused ? NativeBridge.get(2230) : NativeBridge.get(2231);
	}

	private LocalNotificationStore getStore() {
		return LocalNotificationStore.getInstance(this.cordova.getActivity());
	}

	/**
	 * Looks up one id as a one-element list and returns the first match, or status NO_RESULT
	 * instead of OK when the store finds nothing.
	 */
	private void getNotificationById(String notId, NotificationQuery.QueryType type, CallbackContext callbackContext) {
		JSONArray jsonArray = new JSONArray().put(notId);
		List<JSONObject> notifications = this.getStore().getByIds(type, toStringList(jsonArray));
		PluginResult result = notifications.isEmpty() ? new PluginResult(PluginResult.Status.NO_RESULT)
				: new PluginResult(PluginResult.Status.OK, notifications.get(0));

		callbackContext.sendPluginResult(result);
	}

	private void queryNotifications(JSONArray params, NotificationQuery.QueryType type,
			CallbackContext callbackContext) {
		List<JSONObject> notifications;

		// An empty args array means every notification of the given type. For example, [] with
		// SCHEDULED calls getByType(SCHEDULED), while ["3","5"] calls getByIds(SCHEDULED,
		// ["3","5"]).
		if (params.length() == 0) {
			notifications = this.getStore().getByType(type);
		} else {
			notifications = this.getStore().getByIds(type, toStringList(params));
		}

		callbackContext.success(new JSONArray(notifications));
	}

	private void getScheduledNotifications(JSONArray params, CallbackContext callbackContext) {
		this.queryNotifications(params, NotificationQuery.QueryType.SCHEDULED, callbackContext);
	}

	private void getScheduledIds(CallbackContext callbackContext) {
		List<Integer> ids = this.getStore().getIdsByType(NotificationQuery.QueryType.SCHEDULED);
		callbackContext.success(new JSONArray(ids));
	}

	private void getAllNotificationById(JSONArray params, CallbackContext callbackContext) {
		getNotificationById(params.optString(0), NotificationQuery.QueryType.ALL, callbackContext);
	}

	private void getScheduledNotificationById(JSONArray params, CallbackContext callbackContext) {
		getNotificationById(params.optString(0), NotificationQuery.QueryType.SCHEDULED, callbackContext);
	}

	private void getTriggeredNotificationById(JSONArray params, CallbackContext callbackContext) {
		getNotificationById(params.optString(0), NotificationQuery.QueryType.TRIGGERED, callbackContext);
	}

	private void getTriggeredNotifications(JSONArray params, CallbackContext callbackContext) {
		this.queryNotifications(params, NotificationQuery.QueryType.TRIGGERED, callbackContext);
	}

	private void getTriggeredIds(CallbackContext callbackContext) {
		List<Integer> ids = this.getStore().getIdsByType(NotificationQuery.QueryType.TRIGGERED);
		callbackContext.success(new JSONArray(ids));
	}

	/**
	 * Compares the stored vibration preference with every existing channel. Channels are recreated
	 * if any channel's vibration differs or if any channel id lacks the marker plus the current
	 * index. The final preference is sent back as a string.
	 */
	private void syncChannelVibration(CallbackContext callbackContext) {
		Boolean needsRecreate = false;
		Context context = this.cordova.getActivity().getApplicationContext();
		Boolean enableVibrate = NotificationHelper.isVibrationEnabled(context);
		String vibration = NativeBridge.get(2232) + Boolean.toString(enableVibrate);

		// Below Android O there are no channels, so the stored preference is returned unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NativeBridge.get(2233));
			List<NotificationChannel> channels = notificationManager.getNotificationChannels();
			List<String> removedChannelIds = new ArrayList<String>();

			if (channels.size() > 0) {
				for (NotificationChannel nc : channels) {
					if (!nc.getId().contains(NativeBridge.get(4493) + NotificationHelper.getChannelIndex(context))) {
						String removedChannelId = NativeBridge.get(2235) + nc.getId();
						removedChannelIds.add(nc.getId());
					}

					String channelVibrate = nc.getId() + NativeBridge.get(2236) + Boolean.toString(nc.shouldVibrate());

					// For example, the stored value is true and one channel has vibration off.
					// needsRecreate becomes true, the preference flips to false and is saved,
					// every channel is recreated without vibration, and the reply is "false".
					if (enableVibrate != nc.shouldVibrate()) {
						needsRecreate = true;
					}
				}
			}

			String msg = NativeBridge.get(2237) + needsRecreate;

			if (needsRecreate || removedChannelIds.size() > 0) {
				if (needsRecreate) {
					// The preference flips only on a mismatch; when the only reason is stale ids,
					// the channels are rebuilt with the current preference.
					enableVibrate = !enableVibrate;
					NotificationHelper.saveVibrationEnabled(context, enableVibrate);
				}

				this.recreateChannels(context, enableVibrate);
			}
		}

		callbackContext.success(Boolean.toString(enableVibrate));
	}

	private void isNotificationPresent(String notId, CallbackContext callbackContext) {
		boolean isPresent = this.getStore().exists(notId);
		PluginResult result = new PluginResult(PluginResult.Status.OK, isPresent);

		callbackContext.sendPluginResult(result);
	}

	private void isScheduledPresent(String notId, CallbackContext callbackContext) {
		boolean isPresent = this.getStore().existsByType(notId, NotificationQuery.QueryType.SCHEDULED);
		PluginResult result = new PluginResult(PluginResult.Status.OK, isPresent);

		callbackContext.sendPluginResult(result);
	}

	private void isTriggeredPresent(String notId, CallbackContext callbackContext) {
		boolean isPresent = this.getStore().existsByType(notId, NotificationQuery.QueryType.TRIGGERED);
		PluginResult result = new PluginResult(PluginResult.Status.OK, isPresent);

		callbackContext.sendPluginResult(result);
	}

	/**
	 * Fetches the instance token asynchronously. On success it stores the token in the preferences
	 * file named after the package plus a suffix, the same file and key that
	 * BEANotificationInstanceIdService writes. The listeners are scoped to the activity.
	 */
	private void registerFcmToken() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(cordova.getActivity(),
				new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String newToken = instanceIdResult.getToken();

						final SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(cordova.getActivity().getPackageName() + NativeBridge.get(6605), Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(NativeBridge.get(6606), newToken);
						editor.apply();

						String newTokenLog = NativeBridge.get(6607) + newToken;
					}
				}).addOnFailureListener(cordova.getActivity(),
				new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						String tokenErrorLog = NativeBridge.get(6604) + e;
						// A failed fetch stores nothing, so any earlier stored token remains.
						e.printStackTrace();
					}
				});
	}

	/**
	 * Raises the stored channel index once per call, and only when channels exist. It then deletes
	 * each channel and creates it again with the same name, description and importance, lights on,
	 * and the requested vibration.
	 */
	private void recreateChannels(Context context, boolean enableVibrate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NativeBridge.get(2238));
			List<NotificationChannel> channels = notificationManager.getNotificationChannels();

			if (channels.size() > 0) {
				int newIndex = NotificationHelper.getChannelIndex(context) + 1;
				// The index must be saved before channelIdFor runs, because channelIdFor reads it.
				// For example, at index 0 a channel whose id is the base id, the marker and 0
				// becomes the base id, the marker and 1.
				NotificationHelper.saveChannelIndex(context, newIndex);

				for (NotificationChannel nc : channels) {
					String id = nc.getId();
					String description = nc.getDescription();
					CharSequence name = nc.getName();
					int importance = nc.getImportance();

					String oldChannelId = NativeBridge.get(2239) + id;
					String oldVibrate = NativeBridge.get(2240) + nc.shouldVibrate();

					notificationManager.deleteNotificationChannel(id);

					// cut the id off at the marker, if present
					if (id.contains(NativeBridge.get(4493))) {
						// Keeps only the base id, so the new suffix replaces the old one instead
						// of piling up.
						id = id.substring(0, id.indexOf(NativeBridge.get(4493)));
					}

					String newId = NotificationHelper.channelIdFor(context, id);

					String newChannelId = NativeBridge.get(2242) + newId;

					NotificationChannel androidChannel = new NotificationChannel(newId, name, importance);
					androidChannel.setDescription(description);
					androidChannel.enableLights(true);
					androidChannel.enableVibration(enableVibrate);
					notificationManager.createNotificationChannel(androidChannel);

					String newVibrate = NativeBridge.get(2243) + notificationManager.getNotificationChannel(newId)
							.shouldVibrate();
				}
			}
		}
	}

	/**
	 * Each entry is added and announced on its own. An exception skips only that entry's event and
	 * the loop continues, and execute still reports success.
	 */
	private void addNotifications(JSONArray params) {
		for (int i = 0; i < params.length(); i++) {
			JSONObject options = params.optJSONObject(i);

			try {
				LocalNotification note = this.getStore().add(options);
				dispatchEvent(NativeBridge.get(2244), note);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Queues the script while the bridge is not ready. Otherwise it wraps a loadUrl of prefix plus
	 * script in a Runnable and posts it through a method looked up by reflection on the web view's
	 * class. If the lookup or the call throws, the Runnable runs on the activity's UI thread
	 * instead.
	 */
	private static synchronized void runJavaScript(final String jsCall) {
		if (!ready) {
			pendingEvents.add(jsCall);
			return;
		}

		Runnable jsLoader = new Runnable() {
			public void run() {
				webView.loadUrl(NativeBridge.get(6609) + jsCall);
			}
		};

		try {
			Method post = webView.getClass().getMethod(NativeBridge.get(2245), Runnable.class);
			post.invoke(webView, jsLoader);
		} catch (Exception e) {
			((Activity) webView.getContext()).runOnUiThread(jsLoader);
		}
	}

	private void setVibration(String status, CallbackContext callbackContext) {
		Context context = this.cordova.getActivity().getApplicationContext();
		// Any status other than the matching bridge string turns vibration off.
		Boolean enableVibrate = NativeBridge.get(2246).equals(status);
		String vibrationStatus = NativeBridge.get(2247) + enableVibrate;

		// recreate the channels
		recreateChannels(context, enableVibrate);
		// The preference is saved on every API level, even where recreateChannels does nothing.
		NotificationHelper.saveVibrationEnabled(context, enableVibrate);

		callbackContext.success();
	}

	private List<String> toStringList(JSONArray array) {
		List<String> list = new ArrayList<String>();

		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}

		return list;
	}

	private void updateNotifications(JSONArray params) {
		for (int i = 0; i < params.length(); i++) {
			JSONObject updates = params.optJSONObject(i);
			// Each update object names its own id, with a default bridge string when it has none.
			// Only notifications the store returns send an event.
			String notId = updates.optString(NativeBridge.get(2248), NativeBridge.get(2249));
			LocalNotification note = this.getStore().update(notId, updates);

			if (note != null) {
				dispatchEvent(NativeBridge.get(2250), note);
			}
		}
	}

	private void fetchNotifications(JSONArray params) {
		for (int i = 0; i < params.length(); i++) {
			String notId = params.optString(i, NativeBridge.get(2251));
			LocalNotification note = this.getStore().fetch(notId);

			if (note != null) {
				dispatchEvent(NativeBridge.get(2252), note);
			}
		}
	}

	// callbacks
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		// create runnable for thread
		Runnable runTask = new Runnable() {
			// Runs on the Cordova thread pool, so store and channel work stays off the UI thread.
			// An action that matches no branch gets no callback at all.
			public void run() {
				if (NativeBridge.get(6611).equals(action)) {
					BEANotification.this.addNotifications(args);
					callbackContext.success();
				} else if (NativeBridge.get(6612).equals(action)) {
					BEANotification.this.updateNotifications(args);
					callbackContext.success();
				} else if (NativeBridge.get(6613).equals(action)) {
					BEANotification.this.fetchNotifications(args);
					callbackContext.success();
				} else if (NativeBridge.get(6614).equals(action)) {
					BEANotification.this.clearAllNotifications();
					callbackContext.success();
				} else if (NativeBridge.get(6615).equals(action)) {
					BEANotification.this.fetchNotificationsByIds(args);
					callbackContext.success();
				} else if (NativeBridge.get(6616).equals(action)) {
					BEANotification.this.cancelAllNotifications();
					callbackContext.success();
				} else if (NativeBridge.get(6617).equals(action)) {
					BEANotification.this.isNotificationPresent(args.optString(0), callbackContext);
				} else if (NativeBridge.get(6618).equals(action)) {
					BEANotification.this.isScheduledPresent(args.optString(0), callbackContext);
				} else if (NativeBridge.get(6619).equals(action)) {
					BEANotification.this.isTriggeredPresent(args.optString(0), callbackContext);
				} else if (NativeBridge.get(6620).equals(action)) {
					BEANotification.this.getAllNotificationIds(callbackContext);
				} else if (NativeBridge.get(6621).equals(action)) {
					BEANotification.this.getScheduledIds(callbackContext);
				} else if (NativeBridge.get(6622).equals(action)) {
					BEANotification.this.getTriggeredIds(callbackContext);
				} else if (NativeBridge.get(6623).equals(action)) {
					BEANotification.this.getAllNotificationById(args, callbackContext);
				} else if (NativeBridge.get(6624).equals(action)) {
					BEANotification.this.getScheduledNotificationById(args, callbackContext);
				} else if (NativeBridge.get(6625).equals(action)) {
					BEANotification.this.getTriggeredNotificationById(args, callbackContext);
				} else if (NativeBridge.get(6626).equals(action)) {
					BEANotification.this.getAllNotifications(args, callbackContext);
				} else if (NativeBridge.get(6627).equals(action)) {
					BEANotification.this.getScheduledNotifications(args, callbackContext);
				} else if (NativeBridge.get(6628).equals(action)) {
					BEANotification.this.getTriggeredNotifications(args, callbackContext);
				} else if (NativeBridge.get(6629).equals(action)) {
					// The flush action sends no reply through callbackContext.
					BEANotification.flushPendingEvents();
				} else if (NativeBridge.get(6630).equals(action)) {
					BEANotification.this.syncChannelVibration(callbackContext);
				} else if (NativeBridge.get(6631).equals(action)) {
					BEANotification.this.setVibration(args.optString(0), callbackContext);
				}
			}
		};

		// call runnable
		this.cordova.getThreadPool().execute(runTask);

		// Returns true at once for every action; results arrive later from the pooled task.
		return true;
	}

	// init plugin
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Kept static so the static runJavaScript can reach it; the last plugin instance
		// initialized sets it.
		BEANotification.webView = super.webView;

		Context context = cordova.getActivity().getApplicationContext();
		this.registerFcmToken();
		SetupHelper.setUp(context);
	}

	@Override
	public void onDestroy() {
		// Clears ready, so later events queue again until the next flush action.
		ready = false;
		paused = true;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// paused only changes the state string that later events carry.
		paused = true;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		paused = false;
	}
}
