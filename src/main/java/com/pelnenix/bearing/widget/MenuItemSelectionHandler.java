/*
 * Dispatches a menu item id to one method of the MenuItemSelectionActions object given at
 * construction, by comparing it with seven menu ids in turn; an id that matches none is ignored.
 */
package com.pelnenix.bearing.widget;

import com.pelnenix.bearing.R;

/**
 * Turns a chosen settings menu action (an R.id of the settings menu) into the screen's action.
 */
public class MenuItemSelectionHandler {

    /**
     * Implemented by the screen that owns the menu; each method answers exactly one of the ids
     * below.
     */
    public interface MenuItemSelectionActions {
        void logIn();

        void logOut();

        void backToAllEvents();

        void showProfileSettings();

        void showMyBadge();

        void showDiagnosticTool();

        void showSettings();
    }

    private final MenuItemSelectionActions actions;

    public MenuItemSelectionHandler(MenuItemSelectionActions actions) {
        this.actions = actions;
    }

    /**
     * The first matching id wins; an unknown id makes no call and nothing is returned, so the
     * caller cannot tell whether it was handled.
     */
    public void handleMenuItemSelection(int actionId) {
        if (actionId == R.id.action_login) {
            actions.logIn();
        } else if (actionId == R.id.action_logout) {
            actions.logOut();
        } else if (actionId == R.id.action_all_events) {
            actions.backToAllEvents();
        } else if (actionId == R.id.action_profile_settings) {
            actions.showProfileSettings();
        } else if (actionId == R.id.action_my_badge) {
            actions.showMyBadge();
        } else if (actionId == R.id.action_diagnostic_tool) {
            actions.showDiagnosticTool();
        } else if (actionId == R.id.action_settings) {
            actions.showSettings();
        }
    }
}
