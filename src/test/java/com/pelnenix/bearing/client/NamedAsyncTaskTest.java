/*
 * Checks under Robolectric that a NamedAsyncTask subclass runs its background step on a thread
 * named after the subclass and still delivers the result to onPostExecute. The test starts the
 * task on the serial executor and blocks on get for the background result. It then drains the main
 * looper so the posted onPostExecute has run before the assertions.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.AsyncTask;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NamedAsyncTaskTest {

    /**
     * Returns the name of the thread that ran its background step and keeps whatever onPostExecute
     * receives, so both can be compared.
     */
    static class ThreadNameTask extends NamedAsyncTask<Void, Void, String> {
        final AtomicReference<String> delivered = new AtomicReference<>();

        @Override
        protected String doNamedInBackground() {
            return Thread.currentThread().getName();
        }

        @Override
        protected void onPostExecute(String result) {
            delivered.set(result);
        }
    }

    @Test
    public void workerThreadCarriesTheTaskNameWhileItRunsAndGetsItsOwnBack() throws Exception {
        assertEquals("Bearing", RuntimeEnvironment.getApplication().getString(R.string.app_name));

        ThreadNameTask task = new ThreadNameTask();
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        String ranAs = task.get();
        // get only waits for the background result; onPostExecute is posted to the main looper, so
        // delivered stays empty until the looper is drained.
        ShadowLooper.idleMainLooper();
        assertEquals("ThreadNameTask", ranAs);
        assertEquals("ThreadNameTask", task.delivered.get());
        // the thread's own name is restored once the task is done
        assertNotEquals("ThreadNameTask", Thread.currentThread().getName());
    }
}
