/*
 * Runs background work on a thread renamed to the concrete subclass's simple name and then
 * restores the previous name. Subclasses supply the work through doNamedInBackground, which
 * receives none of the execute parameters.
 */
package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * Base class to handle named thread execution (using class name)
 */
public abstract class NamedAsyncTask<TParams, TProgress, TResult> extends AsyncTask<TParams, TProgress, TResult> {

    @SafeVarargs
    @Override
    protected final TResult doInBackground(TParams... params) {
        final String initialThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.getClass().getSimpleName());
        TResult asyncTaskResult =  doNamedInBackground();
        Thread.currentThread().setName(initialThreadName);
        return asyncTaskResult;
    }

    protected abstract TResult doNamedInBackground();
}
