package com.brilatia.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;

@RunWith(RobolectricTestRunner.class)
public class BEANotificationInstanceIdServiceTest {
    @Test
    public void newTokenIsKeptWhereBEANotificationKeepsIt() {
        BEANotificationInstanceIdService service = Robolectric.setupService(BEANotificationInstanceIdService.class);
        // setupService runs the service's onCreate first, so onNewToken has a context for its
        // preferences write.
        service.onNewToken("token-1");
        // BEANotification.registerFcmToken keeps the token in this file under this key
        assertEquals("token-1", service.getSharedPreferences(service.getPackageName() + NativeBridge.get(6605),
                Context.MODE_PRIVATE).getString(NativeBridge.get(6606), null));
    }
}
