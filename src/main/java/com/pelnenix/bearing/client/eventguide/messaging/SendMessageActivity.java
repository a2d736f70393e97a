/*
 * Composes a message in an EditText added at run time to the layout's container, and sends it from
 * a send action in the toolbar. Sending reads the channel bundle from the launching intent and the
 * typed text on the main thread, then posts through MessagingAPI on a background executor. The
 * result comes back on the main thread: failure shows a short toast and keeps the screen open,
 * success sets the result code and finishes. Other menu items go to the base activity.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;

/**
 * Writes a message to the channel of "channel_bundle" (nx://sendMessage, opened by the recipient picker) and sends
 * it; once the hub took it the screen answers MESSAGE_SENT (the picker closes too).
 */
public class SendMessageActivity extends BaseEventToolbarActivity {
    /**
     * Package-private, so only code in this package can compare a returned result code against it.
     */
    static final int MESSAGE_SENT = 902;

    /**
     * Created in onCreate; its text is read when the send action is tapped.
     */
    private EditText text;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_messages_new_message_title);
        text = new EditText(this);
        // Giving the view an id lets Android save and restore the typed text when the activity is
        // recreated.
        text.setId(R.id.message_text);
        text.setHint(R.string.messaging_compose_hint);
        ((ViewGroup) findViewById(R.id.container)).addView(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send action is added in code rather than from a menu resource, and is always shown
        // in the bar.
        menu.add(Menu.NONE, R.id.action_send, Menu.NONE, R.string.messaging_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, such as up navigation, is left to the base activity.
        if (item.getItemId() != R.id.action_send) {
            return super.onOptionsItemSelected(item);
        }
        // Both values are read on the main thread before the task starts, so the background thread
        // never touches the view.
        Bundle channel = getIntent().getBundleExtra("channel_bundle");
        String body = text.getText().toString();
        // Runs on the thread pool, so the send does not wait behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // A missing channel bundle counts as a failure without any request; the channel
                // name comes from the bundle's "messaging_channel" key.
                return channel != null && new MessagingAPI().sendMessage(channel.getString("messaging_channel"), body);
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                // On failure the screen and the typed text stay, so the user can tap send again.
                if (!sent) {
                    Toast.makeText(SendMessageActivity.this, R.string.messaging_messaging_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(MESSAGE_SENT);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The item counts as handled at once, even though the send result arrives later.
        return true;
    }
}
