/*
 * Picks the detail fragment from the "tableName" navigation argument and passes it those
 * arguments. It adds that fragment and an AccessHandler holding the active event in a single
 * transaction. The active event goes through ActiveEventHelper: it is read before super.onCreate
 * and stored again in onSaveInstanceState. On recreation the fragment manager restores both
 * fragments, so onCreate adds nothing. Permission results are passed to a PermissionManager that
 * is created lazily.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.ContactDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.CCLogger;

/**
 * The detail screen, opened by "nx://detail?tableName=...&oid=...": a session (activities), an
 * appointment (schedule_items), an attendee or a contact of the event, in R.id.container under the tag "centerFragment", with
 * the headless AccessHandler ("access_handler") that gates the user's actions.
 */
public class DetailActivity extends BaseDrawerOrBottomNavActivity implements ActiveEventHelper.IActiveEventContext,
        ManagedPermissionActivity {
    private static final String TAG = DetailActivity.class.getSimpleName();

    /**
     * Returned by getActiveEvent and replaced by setActiveEvent; onCreate hands it to the
     * AccessHandler as ActiveEventHelper.ACTIVE_EVENT.
     */
    private Event activeEvent;
    private PermissionManager permissionManager;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_detail_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must stay before super.onCreate, because that call recreates saved fragments, and they
        // may ask this context for getActiveEvent while attaching.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        super.onCreate(savedInstanceState);
        // The restored fragment manager already holds both fragments; adding them again would put
        // two of each on screen.
        if (savedInstanceState != null) {
            return;
        }
        // For example, tableName "activities" gives SessionDetailFragment, and "attendees" or
        // "contacts" both give ContactDetailFragment.
        Bundle args = NavigatorUrl.arguments(getIntent());
        String tableName = args.getString("tableName");
        Fragment fragment;
        if ("activities".equals(tableName)) {
            fragment = new SessionDetailFragment();
        } else if ("schedule_items".equals(tableName)) {
            fragment = new AppointmentDetailFragment();
        } else if ("attendees".equals(tableName) || "contacts".equals(tableName)) {
            fragment = new ContactDetailFragment();
        } else {
            CCLogger.warn(TAG, "onCreate", "no detail screen for " + tableName);
            finish();
            return;
        }
        // The fragment gets the same bundle, so it reads its own oid and tableName from it.
        fragment.setArguments(args);
        AccessHandler accessHandler = new AccessHandler();
        Bundle accessArgs = new Bundle();
        accessArgs.putParcelable(ActiveEventHelper.ACTIVE_EVENT, activeEvent);
        accessHandler.setArguments(accessArgs);
        // Both fragments go in one commit; the AccessHandler is headless and has no container.
        getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler")
                .add(R.id.container, fragment, "centerFragment").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the active event in the bundle that initActiveEvent receives when onCreate runs
     * again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return activeEvent;
    }

    @Override
    public void setActiveEvent(Event event) {
        activeEvent = event;
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Made on first use and kept, so permission requests and their results use the same
        // instance.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes each result on so the PermissionManager can match it to the request it made.
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
