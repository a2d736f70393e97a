package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * The app's own settings, kept in one SharedPreferences file. Per-event values are stored under the
 * key followed by the event oid.
 */
public class PreferencesHelper {

    private static final String PREFS_NAME = "com.pelnenix.bearing.preferences";

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String perEvent(String key, String eventOid) {
        return key + "_" + (eventOid == null ? "" : eventOid);
    }

    public static void setHasShownAppVersionCheckerNoticeDialog(boolean shown) {
        prefs().edit().putBoolean("appVersionCheckerNoticeShown", shown).apply();
    }

    public static boolean hasShownAppVersionCheckerNoticeDialog() {
        return prefs().getBoolean("appVersionCheckerNoticeShown", false);
    }

    public static String getAppVersionCheckerUnsupportedResponseJson() {
        return prefs().getString("appVersionCheckerUnsupportedResponse", "");
    }

    public static void setAppVersionCheckerUnsupportedResponseJson(String json) {
        prefs().edit().putString("appVersionCheckerUnsupportedResponse", json).apply();
    }

    public static int getLastAppVersionRun() {
        return prefs().getInt("lastAppVersionRun", 0);
    }

    public static void setLastAppVersionRun(int versionCode) {
        prefs().edit().putInt("lastAppVersionRun", versionCode).apply();
    }

    public static int getAppDbVersion() {
        return prefs().getInt("appDbVersion", 0);
    }

    public static void setAppDbVersion(int version) {
        prefs().edit().putInt("appDbVersion", version).apply();
    }

    /** A debug override of the current time for the event; 0 means the real time is used. */
    public static void setUsingCustomTime(String eventOid, long timeInMillis) {
        prefs().edit().putLong(perEvent("customTime", eventOid), timeInMillis).apply();
    }

    public static long getCustomTime(String eventOid) {
        return prefs().getLong(perEvent("customTime", eventOid), 0L);
    }

    public static boolean areSyncNotificationsEnabled(String eventOid) {
        return prefs().getBoolean(perEvent("syncNotifications", eventOid), false);
    }

    public static void enableSyncNotifications(String eventOid, boolean enabled) {
        prefs().edit().putBoolean(perEvent("syncNotifications", eventOid), enabled).apply();
    }

    public static boolean isSyncLoggingEnabled(String eventOid) {
        return prefs().getBoolean(perEvent("syncLogging", eventOid), false);
    }

    public static void enableSyncLogging(String eventOid, boolean enabled) {
        prefs().edit().putBoolean(perEvent("syncLogging", eventOid), enabled).apply();
    }

    public static boolean isSyncErrorLoggingEnabled(String eventOid) {
        return prefs().getBoolean(perEvent("syncErrorLogging", eventOid), false);
    }

    public static void enableSyncErrorLogging(String eventOid, boolean enabled) {
        prefs().edit().putBoolean(perEvent("syncErrorLogging", eventOid), enabled).apply();
    }

    /** Whether the event's player settings were changed here and the game does not have them yet. */
    public static boolean havePlayerSettingsBeenUpdated(String eventOid) {
        return prefs().getBoolean(perEvent("playerSettingsUpdated", eventOid), false);
    }

    public static void setPlayerSettingsUpdated(String eventOid, boolean updated) {
        prefs().edit().putBoolean(perEvent("playerSettingsUpdated", eventOid), updated).apply();
    }

    /** The advertising id when Play services gave one, else an id made once for this install. */
    public static String getDeviceId() {
        String deviceId = prefs().getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            setDeviceId(deviceId);
        }
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        prefs().edit().putString("deviceId", deviceId).apply();
    }

    public static void setInactivityTimestampForEvent(String eventOid, long timestamp) {
        prefs().edit().putLong(perEvent("inactivityTimestamp", eventOid), timestamp).apply();
    }

    /** The data centre ("us", "eu") that hosts the event, or null when not known. */
    public static String getEventDataCenter(String eventOid) {
        return prefs().getString(perEvent("dataCenter", eventOid), null);
    }

    public static void setEventDataCenter(String eventOid, String dataCenter) {
        prefs().edit().putString(perEvent("dataCenter", eventOid), dataCenter).apply();
    }

    /** Cleared once the user has gone through signing in. */
    public static void setIsFirstLoad(boolean firstLoad) {
        prefs().edit().putBoolean("isFirstLoad", firstLoad).apply();
    }
}
