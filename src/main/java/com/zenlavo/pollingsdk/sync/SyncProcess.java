package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.NotInitializedException;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A sync with the survey server set in the SDK's server setting, over the stored responses.
 */
public abstract class SyncProcess {
    protected StorageManager storageManager;
    private volatile boolean dirtyStorage;

    /**
     * @throws MalformedURLException when no survey server is set yet
     */
    protected SyncProcess(Context context) throws MalformedURLException {
        URL server = new URL(PollingSDKContext.getServerSetting(context));
        storageManager = new AppStorageManager(new Storage(context), null, server);
    }

    public boolean isDirtyStorage() {
        return dirtyStorage;
    }

    public void setDirtyStorage(boolean dirtyStorage) {
        this.dirtyStorage = dirtyStorage;
    }

    public abstract void sync() throws IOException, InterruptedException, NotInitializedException;
}
