package com.pelnenix.arch.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A view model whose data observers get each delivered result, and that hears the local broadcasts
 * of getBroadcastIntentFilter() while it lives. contentChanged tells that the data went stale;
 * subclasses reload on it when enableReloadWhenContentChanged.
 */
public abstract class ObservedViewModel<T> extends ViewModel {
    protected T data;
    protected boolean contentChanged;
    protected boolean enableReloadWhenContentChanged;
    private final MutableLiveData<T> liveData = new MutableLiveData<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(context, intent);
        }
    };

    protected ObservedViewModel() {
        IntentFilter filter = getBroadcastIntentFilter();
        if (filter != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
        }
    }

    /** Observers get every delivered result, also one delivered again unchanged. */
    public LiveData<T> getData() {
        return liveData;
    }

    protected void deliverResult(T data) {
        this.data = data;
        liveData.setValue(data);
    }

    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    protected IntentFilter getBroadcastIntentFilter() {
        return null;
    }

    @Override
    protected void onCleared() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        super.onCleared();
    }
}
