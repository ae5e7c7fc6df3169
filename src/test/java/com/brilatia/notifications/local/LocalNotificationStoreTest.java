package com.brilatia.notifications.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.brilatia.notifications.model.NotificationQuery.QueryType;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationStoreTest {
    @Test
    public void scheduledNotificationFiresAndIsPosted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalNotificationStore store = LocalNotificationStore.getInstance(context);
        store.add(new JSONObject().put(NativeBridge.get(2248), "7").put("text", "later")
                .put("at", System.currentTimeMillis() + 60000));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(Collections.singletonList(7), store.getIdsByType(QueryType.SCHEDULED));
        assertEquals(0, shadowOf(manager).size());

        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
    }
}
