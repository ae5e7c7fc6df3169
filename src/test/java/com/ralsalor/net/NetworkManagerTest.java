package com.ralsalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void globalHeadersReachEachRequestUntilRemoved() {
        NetworkManager manager = NetworkManager.getInstance();
        manager.putHeader("X-Global", "one");
        Request request = manager.apply(new Request.Builder().url("http://127.0.0.1/a").header("X-Own", "two").build());
        assertEquals("one", request.header("X-Global"));
        assertEquals("two", request.header("X-Own"));
        manager.removeHeader("X-Global");
        assertNull(manager.apply(new Request.Builder().url("http://127.0.0.1/a").build()).header("X-Global"));
    }
}
