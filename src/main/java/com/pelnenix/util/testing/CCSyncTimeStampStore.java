package com.pelnenix.util.testing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The time of the last finished sync of each kind (CalabashHelper's SYNC_* names), kept for
 * this run of the app so that tests and the debug screen can read it. The sync code records them.
 */
public final class CCSyncTimeStampStore {

    private static final CCSyncTimeStampStore INSTANCE = new CCSyncTimeStampStore();

    private final Map<String, Long> timestamps = new ConcurrentHashMap<>();

    private CCSyncTimeStampStore() {
    }

    public static CCSyncTimeStampStore getInstance() {
        return INSTANCE;
    }

    public void setTimestamp(String syncType, long millis) {
        timestamps.put(syncType, millis);
    }

    /**
     * @return the time in milliseconds, or null when that sync has not finished in this run
     */
    public Long getTimestamp(String syncType) {
        return timestamps.get(syncType);
    }
}
