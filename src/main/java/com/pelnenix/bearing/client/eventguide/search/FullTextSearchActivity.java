/*
 * Searches the event's local data as the user types. Each edit clears the results and reruns two
 * LIKE queries: sessions by name, then attendees by first or last name. Each hit is appended both
 * to results and to the adapter. Because the two lists stay in step, a tapped row's position picks
 * its model, whose table name and oid build the detail URL.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseEventToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the selected event (nx://fullTextSearch): the sessions whose name and the attendees whose first or last
 * name hold the typed text. A tap opens the row's detail.
 */
public class FullTextSearchActivity extends BaseEventToolbarActivity {

    /**
     * Index i here is row i of the list; the click handler depends on the two lists being filled
     * and cleared together.
     */
    private final List<SyncObject> results = new ArrayList<>();

    @Override
    protected int specifyContentViewId() {
        return R.layout.full_text_search_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.launch_area_search);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.search_results);
        TextView empty = findViewById(R.id.search_empty);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(this, NavigatorUrl.detailUrlWithTableNameAndOid(
                        results.get(position).getTableName(), results.get(position).getOid()))));
        ((TextView) findViewById(R.id.search_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Both lists are cleared together before refilling, so positions never point at a
                // previous search's rows.
                results.clear();
                adapter.clear();
                // "ann" becomes "%ann%"; empty or whitespace-only text becomes "%%", length 2, so
                // no query runs and no message shows.
                String like = "%" + text.toString().trim() + "%";
                if (like.length() > 2) {
                    // Sessions are added before attendees, so matching sessions, sorted by name,
                    // head the list, followed by attendees sorted by last and then first name.
                    for (Session session : SyncObject.findByCriteria(Session.class, "name LIKE ?", new String[]{like}, "name")) {
                        results.add(session);
                        adapter.add(session.getName());
                    }
                    for (Attendee attendee : SyncObject.findByCriteria(Attendee.class, "first_name LIKE ? OR last_name LIKE ?",
                            new String[]{like, like}, "last_name, first_name")) {
                        results.add(attendee);
                        adapter.add(attendee.fullNameWithSuffix());
                    }
                }
                // The "no results" text appears only when a real search found nothing; otherwise
                // it is cleared.
                empty.setText(like.length() > 2 && results.isEmpty() ? getString(R.string.full_text_search_no_results) : "");
            }
        });
    }
}
