package com.brilatia.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class BEANotificationMessagingServiceTest {
    @Test
    public void pushedMessagesArePostedBySort() {
        BEANotificationMessagingService service = Robolectric.setupService(BEANotificationMessagingService.class);
        // This message carries a JSON object under the NativeBridge 4500 key, and its 4501 field
        // becomes the notification text.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap(NativeBridge.get(4500),
                "{\"" + NativeBridge.get(4501) + "\":\"hello\"}")));
        // A message without that key is shown as the map's toString, which is why the expected
        // text is {k=v}.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("k", "v")));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Two notifications remain only if each message gets its own id, because a repeated id
        // replaces the earlier one.
        assertEquals(2, shadowOf(manager).size());
        assertEquals("hello", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{k=v}", shadowOf(manager).getAllNotifications().get(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPushEventResolvesToThisService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        List<String> takers = new ArrayList<>();
        // The query is limited to this app's package, so only services declared in its manifest
        // compete for the event.
        for (ResolveInfo r : pm.queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(context.getPackageName()), 0)) {
            takers.add(r.serviceInfo.name);
        }
        // Android takes the first declared of equal-priority matches; Robolectric lists them by class name.
        for (ServiceInfo s : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (takers.contains(s.name)) {
                assertEquals(BEANotificationMessagingService.class.getName(), s.name);
                return;
            }
        }
        // This is reached only when no declared service matches the messaging intent at all.
        fail("no service takes the event");
    }
}
