/*
 * Builds the settings menu list from the sign-in state and the diagnostic flag. reload rebuilds
 * the list from scratch, and the constructor calls it once. A signed-in user gets badge, profile,
 * settings, all events and log out; a signed-out user gets login, settings and all events; the
 * diagnostic tool comes last when revealed.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's settings menu: what a signed-in or signed-out user can do, and the diagnostic tool
 * while it is revealed.
 */
public class SideNavSettingsModel {

    /**
     * Pairs a title string resource with the action id that the adapter uses as the item id.
     */
    public static class SideNavSetting {
        private final int title;
        private final int action;

        SideNavSetting(int title, int action) {
            this.title = title;
            this.action = action;
        }

        public int getTitle() {
            return title;
        }

        public int getAction() {
            return action;
        }
    }

    private final List<SideNavSetting> settings = new ArrayList<>();
    private boolean revealDiagnosticTool;

    public SideNavSettingsModel(boolean revealDiagnosticTool) {
        this.revealDiagnosticTool = revealDiagnosticTool;
        // Built once here; later sign-in changes show only after reload.
        reload();
    }

    /**
     * Counts: signed in gives 5 rows, or 6 with the tool; signed out gives 3, or 4.
     */
    public void reload() {
        settings.clear();
        if (AuthenticationHelper.isAuthenticated()) {
            settings.add(new SideNavSetting(R.string.settings_menu_my_badge, R.id.action_my_badge));
            settings.add(new SideNavSetting(R.string.settings_menu_profile, R.id.action_profile_settings));
        } else {
            settings.add(new SideNavSetting(R.string.universal_login_action, R.id.action_login));
        }
        // Settings and all events come in both states, after the sign-in rows.
        settings.add(new SideNavSetting(R.string.settings_menu_settings, R.id.action_settings));
        settings.add(new SideNavSetting(R.string.settings_menu_all_events, R.id.action_all_events));
        if (AuthenticationHelper.isAuthenticated()) {
            settings.add(new SideNavSetting(R.string.settings_menu_log_out, R.id.action_logout));
        }
        if (revealDiagnosticTool) {
            settings.add(new SideNavSetting(R.string.settings_menu_diagnostic_tool, R.id.action_diagnostic_tool));
        }
    }

    public int getCount() {
        return settings.size();
    }

    public SideNavSetting get(int position) {
        return settings.get(position);
    }

    public boolean getRevealDiagnosticTool() {
        return revealDiagnosticTool;
    }

    public void setRevealDiagnosticTool(boolean revealDiagnosticTool) {
        // Does not rebuild the list; reload must follow for the menu to change.
        this.revealDiagnosticTool = revealDiagnosticTool;
    }
}
