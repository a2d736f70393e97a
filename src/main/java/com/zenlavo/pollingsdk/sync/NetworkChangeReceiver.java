/*
 * Reacts to each connectivity broadcast by checking the active network. When the network is
 * connected and the SDK is initialised, it asks UploadSyncProcess for a background sync.
 */
package com.zenlavo.pollingsdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;

/**
 * Registered by the host for connectivity changes: once the device is back online, answers kept on
 * the device are uploaded.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "CVT_Polling" + NetworkChangeReceiver.class;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A lost connection, a missing ConnectivityManager or a broadcast before the SDK is
        // initialised is ignored; the next change tries again.
        if (info == null || !info.isConnected() || !PollingSDKContext.INSTANCE.initialized()) {
            return;
        }
        try {
            UploadSyncProcess.getInstance(context).backgroundSync();
        } catch (MalformedURLException e) {
            if (Logger.E) {
                Log.e(TAG, "no survey server to upload to", e);
            }
        }
    }
}
