package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.Collection;

/**
 * The stored responses (JSON of RSurvey) and their network state (JSON of the NAnswer survey), by key.
 */
public interface StorageManager {
    Collection<ResponseInstanceKey> getResponseKeys();

    String getRSurvey(ResponseInstanceKey key);

    String getNSurvey(ResponseInstanceKey key);

    /** 0 when nothing is stored. */
    long getRSurveyLastModified(ResponseInstanceKey key);

    long getNSurveyLastModified(ResponseInstanceKey key);

    void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave;

    void setContext(Context context);
}
