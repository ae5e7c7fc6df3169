package com.ralsalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void globalHeadersReachEachRequestUntilRemoved() {
        // This is one shared instance, so headers put here outlive the test unless they are
        // removed.
        NetworkManager manager = NetworkManager.getInstance();
        manager.putHeader("X-Global", "one");
        // Global headers are added beside the request's own headers.
        Request request = manager.apply(new Request.Builder().url("http://127.0.0.1/a").header("X-Own", "two").build());
        assertEquals("one", request.header("X-Global"));
        assertEquals("two", request.header("X-Own"));
        manager.removeHeader("X-Global");
        assertNull(manager.apply(new Request.Builder().url("http://127.0.0.1/a").build()).header("X-Global"));
    }

    /** The request that send hands on carries the global headers; it then stops at the shared client. */
    @Test
    public void sendCarriesTheGlobalHeaders() throws Exception {
        NetworkManager manager = NetworkManager.getInstance();
        manager.putHeader("X-Global", "one");
        CountDownLatch answered = new CountDownLatch(1);
        ServerRequest request = new ServerRequest(new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                answered.countDown();
            }

            @Override
            public void onFailure(RequestFailure failure) {
                answered.countDown();
            }
        }, new ConnectOptions(), null, null);
        request.setRequest(new Request.Builder().url("http://127.0.0.1/a").build());
        // By the time send returns, it has put the global headers on the stored request.
        manager.send(request);
        manager.removeHeader("X-Global");
        // The header set before removal stays on the request that was already built.
        assertEquals("one", request.getRequest().header("X-Global"));
        // The outcome is not checked; this only gives the send up to 10 seconds to finish.
        answered.await(10, TimeUnit.SECONDS);
    }
}
