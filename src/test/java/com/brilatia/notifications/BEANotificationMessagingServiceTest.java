package com.brilatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class BEANotificationMessagingServiceTest {
    @Test
    public void pushedMessagesArePostedBySort() {
        BEANotificationMessagingService service = Robolectric.setupService(BEANotificationMessagingService.class);
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap(NativeBridge.get(4500),
                "{\"" + NativeBridge.get(4501) + "\":\"hello\"}")));
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("k", "v")));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals(2, shadowOf(manager).size());
        assertEquals("hello", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{k=v}", shadowOf(manager).getAllNotifications().get(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
