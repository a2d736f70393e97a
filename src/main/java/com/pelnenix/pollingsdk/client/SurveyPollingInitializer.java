package com.pelnenix.pollingsdk.client;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Starts the survey SDK for the open event: the event's survey group (event setting
 * "survey_group_id") on the hub's survey server, answered with the device's respondent token.
 */
public class SurveyPollingInitializer {

    private static final String TAG = SurveyPollingInitializer.class.getSimpleName();
    private static final SurveyPollingInitializer INSTANCE = new SurveyPollingInitializer();

    private String eventOid;

    public static SurveyPollingInitializer getInstance() {
        return INSTANCE;
    }

    /** Does nothing when the SDK already runs for this event or the event has no surveys. */
    public synchronized void initializePollingSDK(final String eventOid) {
        if (TextUtils.equals(eventOid, this.eventOid)) {
            return;
        }
        final String group = EventSetting.settingValueForName("survey_group_id");
        if (TextUtils.isEmpty(group)) {
            return;
        }
        this.eventOid = eventOid;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String token = SurveyRespondentAccessToken.getToken(eventOid);
            final String rat = token != null ? token : SurveyRespondentAccessToken.requestToken(eventOid);
            final URL server;
            try {
                server = new URL(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_POLLING_URL).toString());
            } catch (MalformedURLException e) {
                CCLogger.error(TAG, "initializePollingSDK", "no survey server", e);
                return;
            }
            ThreadUtil.runOnMainThread(() -> {
                synchronized (SurveyPollingInitializer.this) {
                    if (!eventOid.equals(SurveyPollingInitializer.this.eventOid)) {
                        return;
                    }
                    if (rat == null) {
                        // no token: the next start of an event screen tries again
                        SurveyPollingInitializer.this.eventOid = null;
                        return;
                    }
                    PollingSDKContext.INSTANCE.initialize(ApplicationDelegate.getContext(), server, rat, group);
                }
            });
        });
    }

    public synchronized void stopPollingSDK() {
        eventOid = null;
        PollingSDKContext.INSTANCE.stop();
    }
}
