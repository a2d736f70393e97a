/*
 * Checks that an event's push registration sent while the hub cannot be reached is kept by
 * CachedHttpRetry under that event, with its URL, body and callback class. It also checks that the
 * no-argument registration adds nothing to that event's kept list.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

public class HttpRequestRetryTest extends AppTestBase {

    @Test
    public void aRetryableRequestThatGetsNoAnswerIsKeptForItsEvent() throws Exception {
        NotificationSyncHelper.registerForEventNotifications("ev-harbor");
        // The first registration reaches the hub and is stored there, so the kept list starts out
        // empty.
        await(() -> hub.store().collection("push_registrations").length() == 1);
        assertTrue(CachedHttpRetry.keptRequests(app, "ev-harbor").isEmpty());

        // the hub can't be reached: nothing listens where the host setting points
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Binding port 0 picks a free loopback port, and closing the socket at the end of the
            // block leaves that port with no listener for the next request.
            HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), "http://127.0.0.1:" + socket.getLocalPort());
        }
        NotificationSyncHelper.registerForEventNotifications("ev-harbor");
        await(() -> CachedHttpRetry.keptRequests(app, "ev-harbor").size() == 1);
        CachedHttpRetry.KeptRequest kept = CachedHttpRetry.keptRequests(app, "ev-harbor").get(0);
        assertTrue(kept.url().endsWith("/api/v3/push_registrations"));
        assertEquals("ev-harbor", kept.body().getString("event_oid"));
        assertEquals(NotificationSyncHelper.RegistrationCallback.class.getName(), kept.callbackClass);
        // a request made without retry is not kept
        NotificationSyncHelper.registerForEventNotifications();
        // A fixed sleep is used instead of await, because the check is that nothing changes: the
        // count must still be one.
        Thread.sleep(500);
        List<CachedHttpRetry.KeptRequest> all = CachedHttpRetry.keptRequests(app, "ev-harbor");
        assertEquals(1, all.size());
    }
}
