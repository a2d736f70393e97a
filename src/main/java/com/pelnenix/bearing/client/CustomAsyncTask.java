package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * AsyncTask tied to an Activity.  While running, the task registers itself with the
 * ApplicationDelegate and removes itself again when it finishes or is cancelled.
 */
public abstract class CustomAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    /**
     * The activity this task is attached to
     */

    private Activity activity;
    /**
     * Reference to the ApplicationDelegate
     */
    private ApplicationDelegate application;

    public CustomAsyncTask(Activity activity) {
        this.activity = activity;
        if (this.activity != null && this.activity.getApplication() instanceof ApplicationDelegate) {
            application = (ApplicationDelegate) this.activity.getApplication();
        }

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if(this.activity == null){
            onActivityDetached();
        } else {
            onActivityAttached();
        }
    }

    @Override
    protected void onPreExecute() {
        if (application != null) {
            application.addTask(activity, this);
        }
    }

    @Override
    protected void onPostExecute(TResult tResult) {
        if (application != null) {
            application.removeTask(this);
        }
    }

    @Override
    protected void onCancelled() {
        if (application != null) {
            application.removeTask(this);
        }
    }

    protected void onActivityAttached() {

    }

    protected void onActivityDetached() {

    }
}
