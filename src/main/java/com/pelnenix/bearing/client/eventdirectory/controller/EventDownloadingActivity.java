/*
 * Builds the intent that starts a download, shows a determinate progress dialog and runs
 * DownloadTask, which calls EventAggregateSync.download off the main thread and reports progress
 * and a result back to the activity. The task returns either the downloaded Event or the HubError
 * it caught. onDownloaded branches on that type: an error shows a retry/cancel dialog, while
 * success logs analytics, broadcasts a local DownloadComplete intent and may start
 * EventOpeningActivity before finishing. The progress dialog is found by its tag rather than held
 * in a field, so a recreated activity can still update and dismiss it.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.testing.CalabashHelper;

/**
 * Downloads an event's content from the hub into its database, with a progress dialog, then opens
 * the event (or only finishes). A failed download offers to try again.
 */
public class EventDownloadingActivity extends BaseToolbarActivity {

    /**
     * Tag the progress dialog is shown under and later looked up by in onProgress and
     * onDownloaded, so all three places depend on this one value.
     */
    private static final String PROGRESS_TAG = "themed_progress_dialog_fragment";

    /**
     * Read from the intent in onCreate and used for the lookup, the download, analytics and the
     * completion broadcast.
     */
    private String eventOid;

    /**
     * These extras are the keys that onCreate, startDownload and onDownloaded read back; the
     * tracked context is read back with getSerializableExtra.
     */
    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String fetchUrl,
                                                     String nextUrl, boolean openAfterDownload,
                                                     TrackedParameterContext trackedContext) {
        return new Intent(context, EventDownloadingActivity.class)
                .putExtra("event_oid", eventOid)
                .putExtra("fetch_url", fetchUrl)
                .putExtra("nx_url_to_open_next", nextUrl)
                .putExtra("open_after_download", openAfterDownload)
                .putExtra("tracked_context", trackedContext);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_event_opening;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventOid = getIntent().getStringExtra("event_oid");
        // Before its first download the event may have no stored row, and then the oid itself is
        // the title: no row for oid X gives the title X.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        String name = event != null ? event.getName() : eventOid;
        setTitle(name);
        ((TextView) findViewById(R.id.event_name)).setText(getString(R.string.event_downloading, name));
        // after a recreation the running download is handed to this instance (AViewController)
        if (savedInstanceState == null) {
            startDownload();
        }
    }

    private void startDownload() {
        // Each call shows a fresh dialog, including a retry from the failure dialog after
        // onDownloaded has dismissed the previous one.
        ThemedProgressDialogFragment progress = new ThemedProgressDialogFragment();
        progress.setType(ThemedProgressDialogFragment.Type.DETERMINATE);
        progress.setStyle(ThemedProgressDialogFragment.Style.APP);
        // Copies the text that onCreate put in event_name, so onCreate must fill it before this
        // runs.
        progress.setTitle(((TextView) findViewById(R.id.event_name)).getText().toString());
        progress.show(getSupportFragmentManager(), PROGRESS_TAG);
        // The task keeps this activity as its host, and results come back through onProgress and
        // onDownloaded.
        new DownloadTask(this, eventOid, getIntent().getStringExtra("fetch_url")).execute();
    }

    void onProgress(int percent) {
        // Looked up by tag each time, so a dialog shown by an earlier instance is still found; if
        // it is gone, the update is skipped.
        ThemedProgressDialogFragment progress = (ThemedProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            progress.setProgress(percent);
        }
    }

    void onDownloaded(Object result) {
        ThemedProgressDialogFragment progress = (ThemedProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            // dismissAllowingStateLoss lets this run even after the activity state has been saved,
            // where a plain dismiss would throw.
            progress.dismissAllowingStateLoss();
        }
        // doInBackground returns the caught HubError instead of throwing, so the result's type
        // alone decides between failure and success.
        if (result instanceof HubError) {
            AlertDialogFragment.buildDialog(getString(R.string.event_download_failed),
                    ((HubError) result).getHubErrorMessage(), getString(R.string.universal_retry),
                    getString(R.string.universal_cancel), new AlertDialogFragment.DialogOnClickListener() {
                        @Override
                        public void doPositiveClick(AlertDialogFragment dialog) {
                            dialog.dismissAllowingStateLoss();
                            // A retry reuses the same oid and fetch URL from the intent.
                            startDownload();
                        }

                        @Override
                        public void doNegativeClick(AlertDialogFragment dialog) {
                            finish();
                        }
                    }).show(getSupportFragmentManager());
            return;
        }
        // Any result that is not a HubError is cast to the Event that EventAggregateSync.download
        // returned.
        Event event = (Event) result;
        AnalyticsEngine.logEventDownloaded(eventOid,
                (TrackedParameterContext) getIntent().getSerializableExtra("tracked_context"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.event.DownloadComplete")
                .putExtra("event_oid", eventOid)
                .putExtra("is_reg_user", User.getInstance().isAuthenticatedInEvent(eventOid)));
        // Opening is the default when the extra is absent; with false the screen only broadcasts
        // and finishes.
        if (getIntent().getBooleanExtra("open_after_download", true)) {
            startActivity(EventOpeningActivity.buildEventOpeningIntent(this, eventOid, event.getName(),
                    getIntent().getStringExtra("nx_url_to_open_next")));
        }
        // Finishes on every success path, so this screen does not stay on the back stack.
        finish();
    }

    /** Runs the download; its results go to whichever instance of the screen is current. */
    static class DownloadTask extends CustomAsyncTask<Void, Integer, Object> {

        private final String eventOid;
        private final String url;
        /**
         * Not final: setActivity replaces it when the task is handed to another instance, and each
         * callback checks it for null.
         */
        private EventDownloadingActivity host;

        DownloadTask(EventDownloadingActivity activity, String eventOid, String url) {
            super(activity);
            this.host = activity;
            this.eventOid = eventOid;
            this.url = url;
        }

        @Override
        public void setActivity(Activity activity) {
            // The cast assumes the task is only attached to an EventDownloadingActivity.
            host = (EventDownloadingActivity) activity;
            super.setActivity(activity);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // publishProgress is passed as the progress callback, so each value the download
                // reports reaches onProgressUpdate on the main thread.
                return EventAggregateSync.download(eventOid, url, CalabashHelper.SYNC_AGGREGATE_BIG, this::publishProgress);
            } catch (HubError e) {
                return e;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (host != null) {
                // Only the first value is used, as the dialog's percentage.
                host.onProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (host != null) {
                host.onDownloaded(result);
            }
        }
    }
}
