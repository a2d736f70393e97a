package com.zenlavo.pollingsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import hub.HubServer;
import hub.HubStore;

/** Starts the stand-in survey server from hub/polling.json; AsyncTasks run in place, their results on idle. */
public abstract class PollingTestBase {
    protected static final Long SIMPLE = 101L, POLL = 102L, CLOSED = 103L, HIDDEN = 104L;

    protected HubServer hub;
    protected Application app;

    /** The id of question n of the data file, or of its choice "a", "b", "c". */
    protected static UUID id(int n, String choice) {
        return UUID.fromString(n + "000000-0000-0000-0000-00000000000" + choice);
    }

    @Before
    public void startHub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        hub = HubServer.start(HubStore.fromResource("/hub/polling.json"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopHub() {
        PollingSDKContext.INSTANCE.stop();
        hub.close();
    }

    protected URL server() throws Exception {
        return new URL(hub.baseUrl() + "/polling");
    }

    /** Starts the SDK for event group evt-1 as a host would, and lets it finish. */
    protected void initialize() throws Exception {
        PollingSDKContext.INSTANCE.initialize(app, server(), "rat-1", "evt-1");
        idle();
    }

    /** The events of the usage reports the SDK sent, in order. */
    protected List<String> reports() throws Exception {
        List<String> events = new ArrayList<>();
        JSONArray kept = hub.store().collection("polling_reports");
        for (int i = 0; i < kept.length(); i++) {
            events.add(kept.getJSONObject(i).getString("event"));
        }
        return events;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
