/*
 * Receives push messages and sends each data map to RemoteNotificationHandler by the kind of
 * payload. JSON-payload and flag messages are flattened into a JSON string first; any other
 * message is passed as the map's plain toString form.
 */
package com.brilatia.notifications;

import com.brilatia.notifications.remote.RemoteNotificationHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.ibm.mobilefirstplatform.clientsdk.android.push.api.MFPPushIntentService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class BEANotificationMessagingService extends MFPPushIntentService {

	/**
	 * A null map gives a default bridge string. Otherwise each entry becomes a string field. A
	 * JSONException is printed and the fields added before it are still returned.
	 */
	private String toJsonString(Map<String, String> data) {
		if (data == null) {
			return NativeBridge.get(4767);
		}

		JSONObject json = new JSONObject();

		try {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				json.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		}

		return json.toString();
	}

	@Override
	public void onMessageReceived(RemoteMessage firebaseMessage) {
		String logMessage = NativeBridge.get(4768) + firebaseMessage.getData().toString();

		// pick the handler by the kind of payload
		if (NotificationHelper.hasJsonPayload(firebaseMessage)) {
			String flatDataJson = this.toJsonString(firebaseMessage.getData());
			RemoteNotificationHandler.handleMessage(this.getApplicationContext(), flatDataJson, true, true);
		} else if (NotificationHelper.hasFlagData(firebaseMessage)) {
			String flatDataJson = this.toJsonString(firebaseMessage.getData());
			RemoteNotificationHandler.handleFlagMessage(this.getApplicationContext(), flatDataJson, true, true);
		} else {
			// The third argument is false here, matching the map's toString text rather than JSON.
			RemoteNotificationHandler.handleMessage(this.getApplicationContext(), firebaseMessage.getData().toString(), false, true);
		}
	}
}
