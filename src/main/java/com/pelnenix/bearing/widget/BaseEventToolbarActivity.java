package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * A toolbar screen of one event: its active event comes with the intent (else the selected event) and is kept
 * across recreation; the toolbar's up button goes back.
 */
public abstract class BaseEventToolbarActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    protected Event activeEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        super.onCreate(savedInstanceState);
        showUpButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Event getActiveEvent() {
        return activeEvent;
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }
}
