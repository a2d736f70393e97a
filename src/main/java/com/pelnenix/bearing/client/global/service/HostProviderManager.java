package com.pelnenix.bearing.client.global.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Arrays;

/**
 * Which hub data centre ("us", "eu": R.array.hub_data_centers, the first the app's default) the app talks to, and
 * the host setting: the host of each data centre, R.array.hub_hosts unless setHost points it elsewhere.
 */
public final class HostProviderManager {

    private static final String PREFERENCES = "host_provider";
    private static final String KEY_DATA_CENTER = "current_data_center";
    private static final String KEY_HOST = "host_";

    private HostProviderManager() {
    }

    /** True when the app has more than one data centre to choose from. */
    public static boolean isEnabled() {
        return dataCenters().length > 1;
    }

    /** At start: a stored data centre the app no longer has gives way to the default. */
    public static void init() {
        if (!Arrays.asList(dataCenters()).contains(getCurrentDataCenter())) {
            resetDataCenterToDefault();
        }
    }

    public static String getCurrentDataCenter() {
        if (!isEnabled()) {
            return getDefaultAppDataCenter();
        }
        return preferences().getString(KEY_DATA_CENTER, getDefaultAppDataCenter());
    }

    public static void setCurrentDataCenter(String dataCenter) {
        preferences().edit().putString(KEY_DATA_CENTER, dataCenter).apply();
    }

    public static String getDefaultAppDataCenter() {
        return dataCenters()[0];
    }

    public static void resetDataCenterToDefault() {
        setCurrentDataCenter(getDefaultAppDataCenter());
    }

    /** The current data centre's host, e.g. "hub.example.org" (https) or "http://127.0.0.1:8080". */
    public static String getHost() {
        String dataCenter = getCurrentDataCenter();
        String host = preferences().getString(KEY_HOST + dataCenter, null);
        if (host == null) {
            int index = Arrays.asList(dataCenters()).indexOf(dataCenter);
            host = ApplicationDelegate.getContext().getResources().getStringArray(R.array.hub_hosts)[Math.max(index, 0)];
        }
        return host;
    }

    /** The host setting: points a data centre at another host (null restores the default). */
    public static void setHost(String dataCenter, String host) {
        preferences().edit().putString(KEY_HOST + dataCenter, host).apply();
    }

    private static String[] dataCenters() {
        return ApplicationDelegate.getContext().getResources().getStringArray(R.array.hub_data_centers);
    }

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
