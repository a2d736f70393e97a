/*
 * dispatch runs waitForResponse on the AsyncTask thread pool through a DispatchTask. Back on the
 * main thread, the task picks handleSuccess or handleError by the result's type; subclasses decide
 * what each does with the callback class.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

/**
 * Sends a request off the main thread and hands its result to a callback class on the main thread: a
 * JsonHttpResult to handleSuccess, an ErrorHttpResult to handleError.
 */
public abstract class HttpDispatch {

    public abstract HttpResult waitForResponse();

    protected abstract void handleSuccess(Class<? extends Callback> callbackClass, JsonHttpResult result);

    protected abstract void handleError(Class<? extends Callback> callbackClass, ErrorHttpResult result);

    public void dispatch(Class<? extends Callback> callbackClass) {
        new DispatchTask(this, callbackClass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class DispatchTask extends AsyncTask<Void, Void, HttpResult> {

        /**
         * The task holds the request until it finishes, so the handlers still run after the caller
         * drops its reference.
         */
        private final HttpDispatch request;
        private final Class<? extends Callback> callbackClass;

        DispatchTask(HttpDispatch request, Class<? extends Callback> callbackClass) {
            this.request = request;
            this.callbackClass = callbackClass;
        }

        @Override
        protected HttpResult doInBackground(Void... voids) {
            return request.waitForResponse();
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // A null result, or an HttpResult of neither subtype, reaches no handler.
            if (result instanceof JsonHttpResult) {
                request.handleSuccess(callbackClass, (JsonHttpResult) result);
            } else if (result instanceof ErrorHttpResult) {
                request.handleError(callbackClass, (ErrorHttpResult) result);
            }
        }
    }
}
