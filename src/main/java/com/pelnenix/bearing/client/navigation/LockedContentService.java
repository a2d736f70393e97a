package com.pelnenix.bearing.client.navigation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 *
 * Service that keeps track of locked content.
 *
 * Group restrictions can restrict the visibility of an Entity.  Content Entity types
 * pertaining to this are LaunchItem and GroupRestriction.
 *
 * To be updated:
 *   * when a GroupRestriction updates
 *   * when a LaunchItem updates
 * A background Service and an async processing method are used to keep track of locked content.
 *
 * Consumers of this service will not be required to know the types of content that can be locked,
 * but be required to provide a key that uniquely identifies content that it wants to query.  For
 * LaunchItem, the 'url' field will be used for the key.
 *
 * To use this service:
 * <ol>
 *     <li>Start the service - until the service is initialized, isLocked() will throw an exception</li>
 *     <li>The unique identifier of the content must be built the way the Service expects it for the
 *     content type.</li>
 * </ol>
 */
public class LockedContentService extends Service implements CCContentObserver.ContentObserverWrapper
{

    private final IBinder binder = new LockedContentBinder();
    private ContentObserver observer;
    private UpdateTask updateTask;
    private CCContentObserver contentObserver;
    private boolean initialized;
    private Map<String, Boolean> lockedContentStatus = new HashMap<String, Boolean>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent schedules no scan and leaves the service uninitialized.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        Event event = intent.getParcelableExtra("event");
        if (event != null)
        {
            // The Handler binds to the calling thread's looper, so changes arrive on the main
            // thread, where the task is started and cancelled.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri)
                {
                    updateLockedContentStatus();
                }
            };
            if (contentObserver == null)
            {
                contentObserver = new CCContentObserver(this);
            }

            Uri uri = EventContentProvider.buildEntityUri(event, "launch-items").build();
            contentObserver.registerSelf(uri, false);

            uri = EventContentProvider.buildEntityUri(event, "group-restrictions").build();
            contentObserver.registerSelf(uri, false);
        }

        // A rescan is scheduled even when no event extra is given, though no observer is then
        // registered.
        updateLockedContentStatus();
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Check if a content is locked.
     * @param key for the content type.  Key must be generated with the rules specific for the Content
     *            type.
     *
     * @return true if the content is locked.
     * @throws InitializationError if the service is not initialized.
     */
    public boolean isLocked(String key) throws InitializationError
    {
        if (!initialized)
        {
            throw new InitializationError();
        }

        Boolean status = lockedContentStatus.get(key);
        // An unknown key reads as unlocked rather than as an error.
        return status != null ? status : false;
    }

    /***
     * Cancels any task that are pending
     */
    private void cancelUpdate()
    {
        if (updateTask != null)
        {
            updateTask.cancel(true);
        }
    }

    /***
     * Ask the service to update the locked content status.
     */
    private void updateLockedContentStatus()
    {
        // Any running scan is cancelled first, so its older result cannot be applied.
        cancelUpdate();
        updateTask = new UpdateTask();
        // The parallel pool lets a new scan start without waiting behind a cancelled one on the
        // default serial executor.
        updateTask.executeOnExecutor(UpdateTask.THREAD_POOL_EXECUTOR);
    }

    /***
     * Handler to be invoked when the {@link UpdateTask} completes.
     */
    private void setLockedContentStatus(Map<String, Boolean> lockedContent)
    {
        // The map is replaced wholesale, so keys of removed items do not linger from an earlier
        // scan.
        lockedContentStatus.clear();
        lockedContentStatus.putAll(lockedContent);

        // isLocked() only stops throwing once the first scan has completed.
        initialized = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling here stops a pending scan from filling the map after destroy.
        cancelUpdate();
        if (contentObserver != null)
        {
            contentObserver.unregisterSelf();
            contentObserver = null;
        }
        observer = null;
        // After destroy, isLocked() throws again until a new scan completes.
        initialized = false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public ContentObserver getContentObserver()
    {
        return observer;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    class UpdateTask extends AsyncTask<Void, Void, Map<String, Boolean>>
    {
        volatile private boolean running = true;

        @Override
        protected void onCancelled()
        {
            running = false;
        }

        @Override
        protected Map<String, Boolean> doInBackground(Void... voids)
        {
            Map<String, Boolean> lockedContentStatus = new HashMap<String,Boolean>();

            List<LaunchItem> launchItems = LaunchItem.allObjectsOfClass(LaunchItem.class);
            for(LaunchItem item : launchItems)
            {
                // Task was cancelled, don't return any data.
                if (!running)
                    return null;

                // Items without a url have no key and are left out, so they read as unlocked.
                if (!TextUtils.isEmpty(item.getUrl()))
                {
                    boolean visible = GroupRestriction.isUserAllowedToViewEntity("launch_items", item.getOid());
                    // Content counts as locked if the item itself is locked or the user's group
                    // may not view it. Items sharing a url overwrite each other, and the last one
                    // read wins.
                    lockedContentStatus.put(item.getUrl(), item.isLocked() || !visible);
                }
            }

            return lockedContentStatus;
        }

        @Override
        protected void onPostExecute(Map<String, Boolean> lockedContentStatus)
        {
            // A superseded or destroyed task is dropped here, so only the newest scan's result
            // ever replaces the map.
            if (isCancelled())
                return;

            setLockedContentStatus(lockedContentStatus);
        }
    }

    public class LockedContentBinder extends Binder
    {

        public LockedContentService getService()
        {
            return LockedContentService.this;
        }
    }

    public static class InitializationError extends Exception
    {
        public InitializationError()
        {
            super(LockedContentService.class.getSimpleName() + " is not initialized");
        }
    }

    public interface LockedContentVerifier
    {
        boolean isLocked(String key) throws InitializationError;
    }



}
