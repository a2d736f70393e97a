/*
 * Sets up whichever navigation the layout provides. A drawer gets an ActionBarDrawerToggle only
 * when there is also an action bar, and the bottom bar gets an item listener. The toggle then
 * receives configuration changes and home presses, back closes an open drawer first, and one
 * action can be held until the drawer closes. Helpers hide bottom items, keep an unread badge,
 * swap fragments and lock or free rotation.
 */
package com.pelnenix.bearing.widget;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * A screen of the event guide with its navigation: a side drawer (layout with R.id.drawer_layout)
 * or a bottom navigation bar (R.id.bottom_navigation), whichever the layout holds.
 */
public abstract class BaseDrawerOrBottomNavActivity extends BaseToolbarActivity
        implements DrawerNavigationHelper.NavigationDrawerCallbacks {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private BottomNavigationView bottomNavigation;
    /**
     * Holds at most one action, replaced by each call to setDrawerClosedAction and cleared before
     * it runs.
     */
    private Runnable drawerClosedAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both navigations are optional: a missing view leaves its field null, and every method
        // below checks for that.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    onDrawerClose();
                    // Cleared before running, so an action that sets a new one or closes the
                    // drawer again does not run twice.
                    Runnable action = drawerClosedAction;
                    drawerClosedAction = null;
                    if (action != null) {
                        action.run();
                    }
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.syncState();
        }
        bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setOnNavigationItemSelectedListener(this::onBottomNavigationItemSelected);
        }
    }

    /** Home opens the event guide, Me the notifications. */
    protected boolean onBottomNavigationItemSelected(MenuItem item) {
        IntentBuilder intentBuilder = new IntentBuilder();
        if (item.getItemId() == R.id.nav_home) {
            startActivity(intentBuilder.buildEventGuideReturnIntent(this));
        } else if (item.getItemId() == R.id.nav_me) {
            startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(this, "nx://sNotifications"));
        }
        // Returning false leaves the tapped tab unselected, since a new screen is started instead.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home presses to open or close the drawer; other items, and every
        // item when there is no drawer, go to the base class.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /** The action bar shows the up arrow in place of the drawer's toggle. */
    public void showUpButton() {
        if (drawerToggle != null) {
            // With the drawer indicator off, the toggle no longer consumes home presses, so they
            // fall through to the base class.
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /** Runs once the drawer has closed; at once when there is no open drawer. */
    @Override
    public void setDrawerClosedAction(Runnable action) {
        // While the drawer is open, the action waits for onDrawerClosed and replaces any held one,
        // so a null then clears it; with no open drawer a null does nothing.
        if (isDrawerOpen()) {
            drawerClosedAction = action;
        } else if (action != null) {
            action.run();
        }
    }

    protected void onDrawerOpen() {
    }

    protected void onDrawerClose() {
    }

    public void hideBottomNavigationItem(int menuId) {
        // A menu id that is not in the bottom bar, or a missing bottom bar, is ignored.
        if (bottomNavigation != null && bottomNavigation.getMenu().findItem(menuId) != null) {
            bottomNavigation.getMenu().findItem(menuId).setVisible(false);
        }
    }

    /** The tab's badge shows the unread notifications. */
    public void updateBottomTabBadgeView(int menuId) {
        if (bottomNavigation == null || bottomNavigation.getMenu().findItem(menuId) == null) {
            return;
        }
        int unread = Notification.NotificationState.UNREAD.getCount();
        // For example, 3 unread gives a badge of 3, and 0 removes the badge rather than showing
        // zero; the count is read only when this is called.
        if (unread > 0) {
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge(menuId);
            badge.setNumber(unread);
        } else {
            bottomNavigation.removeBadge(menuId);
        }
    }

    /** Puts the fragment into the container, in place of what it holds. */
    public void exchangeFragmentByTag(Fragment fragment, String tag, int containerId) {
        // commit() applies the replacement asynchronously, and it throws if called after the
        // activity's state has been saved.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
    }

    public void disableScreenRotation() {
        // Keeps the screen in its current orientation until enableScreenRotation is called.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void enableScreenRotation() {
        // UNSPECIFIED lets the system choose the orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
