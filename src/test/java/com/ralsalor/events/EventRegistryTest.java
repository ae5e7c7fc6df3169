package com.ralsalor.events;

import static org.junit.Assert.assertTrue;

import com.ralsalor.bridge.EventListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Events reach their listeners as RalsalorBridge.fireEvent sends them (the JSON store's init results). */
public class EventRegistryTest {

    @Test
    public void aSlowListenerHoldsUpNeitherDispatchNorRegistration() throws Exception {
        final CountDownLatch released = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean sawRelease = new AtomicBoolean();
        EventListener slow = (eventName, data) -> {
            try {
                // Stays false if the latch is not released within 3 seconds.
                sawRelease.set(released.await(3, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
            }
            done.countDown();
        };
        EventRegistry registry = EventRegistry.getInstance();
        registry.addListener(slow, true, null);
        // Must return while the listener still waits; if it ran the listener inline, it would
        // block here for 3 seconds.
        registry.dispatchPrimary(new PendingEvent("store-opened", null, null));
        registry.removeListener(slow, true);
        // Released only after dispatch and removal have both returned, so a true result proves
        // that neither waited on the listener.
        released.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(sawRelease.get());
    }
}
