/*
 * Shows the game and leaderboard switches for the active event, stored in a per-event shared
 * preferences file when an event is found. onCreate picks the event, points the preference manager
 * at that file, inflates the preferences and starts a background load of the current player that
 * sets the switch states. From onResume the fragment listens for switch changes; each change
 * combines the new value with the other switch's state and sends both flags with a
 * PlayerUpdateTask. The leaderboard switch is removed from the game category when the player is
 * opted out and re-added when the game switch is turned on.
 */
package com.pelnenix.bearing.client.eventguide.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.PlayerUpdateTask;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    PreferenceCategory gameCategory;
    SwitchPreference gamePreference;
    SwitchPreference leaderboardPreference;

    private String eventOid;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        Event activeEvent = null;
        // An activity that supplies its own active event takes precedence; otherwise the globally
        // selected event is used, and either may be null.
        if(activity instanceof ActiveEventHelper.IActiveEventContext)
        {
            activeEvent = ActiveEventHelper.getActiveEvent(activity);
        }
        else
        {
            activeEvent = Event.getSelectedEvent();
        }

        if (activeEvent != null) {
            eventOid = activeEvent.getOid();

            // Set the event-specific shared preferences location:
            String sharedPreferencesName = getSharedPreferencesName(eventOid);
            // getSharedPreferencesName returns null for an empty oid, in which case the default
            // preferences file stays in use.
            if (!TextUtils.isEmpty(sharedPreferencesName)) {
                // Set before addPreferencesFromResource so the switches inflated there read and
                // persist their values in the event-specific file.
                PreferenceManager preferenceManager = getPreferenceManager();
                preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
                preferenceManager.setSharedPreferencesName(sharedPreferencesName);
            }
        }

        // Create the preferences from the resource
        addPreferencesFromResource(R.xml.preferences);

        // Set class variables for the category and preferences so they can be edited later.
        gameCategory = (PreferenceCategory)findPreference("game_category");

        gamePreference = (SwitchPreference)findPreference("game_preference");
        leaderboardPreference = (SwitchPreference)findPreference("leaderboard_preference");

        // Called only after the three fields are assigned, because onPostExecute writes to
        // gamePreference, leaderboardPreference and gameCategory.
        loadSettingsFromPlayerData();
    }

    @Override public void onStart()
    {
        super.onStart();

        TrackedParameterMap pageParameters = new TrackedParameterMap();
        pageParameters.put(TrackedParameterType.VIEW_TITLE, getString(R.string.settings_title));

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST,
                null, getArguments(), pageParameters);
    }

    public static String getSharedPreferencesName(final String eventOid)
    {
        if (TextUtils.isEmpty(eventOid))
        {
            return null;
        }

        // For example, oid "abc" gives the file name "abc_preferences".
        return eventOid + "_preferences";
    }

    // Loads the settings from the stored player data.
    // If the player settings have been updated, the player is updated and reloaded first.
    private void loadSettingsFromPlayerData()
    {
        new AsyncTask<Void, Void, Player>()
        {
            @Override protected Player doInBackground(Void... voids)
            {
                // Player.loadCurrentPlayer() loads it from the database
                Player player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
                // Only when the stored settings are marked as updated is the player pushed with
                // its own visible and opted-out flags, then replaced by Player.getCurrentPlayer().
                if (player != null && PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid))
                {
                    player.update(ApplicationDelegate.getContext().getContentResolver(), player.isVisible(), player.isOptedOut());
                    player = Player.getCurrentPlayer();
                }
                return player;
            }

            @Override protected void onPostExecute(Player player)
            {
                super.onPostExecute(player);
                // Without a player the switches keep whatever values were inflated or persisted.
                if (player == null)
                {
                    return;
                }

                // The game switch shows the inverse of the opted-out flag.
                gamePreference.setChecked(!player.isOptedOut());
                leaderboardPreference.setChecked(player.isVisible());

                if (player.isOptedOut())
                {
                    gameCategory.removePreference(leaderboardPreference);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set up a listener whenever a key changes
        gamePreference.setOnPreferenceChangeListener(this);
        leaderboardPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Starts from both current switch states because this listener runs before the changed
        // switch stores its new value, so only newValue reflects the user's choice.
        boolean isOptedIn = gamePreference.isChecked();
        boolean isVisible = leaderboardPreference.isChecked();

        if ("game_preference".equals(preference.getKey()))
        {
            // newValue is a Boolean for a SwitchPreference, so comparing against autoboxed true
            // and false picks the branch.
            if (newValue.equals(true))
            {
                gameCategory.addPreference(leaderboardPreference);
            }
            else if (newValue.equals(false))
            {
                gameCategory.removePreference(leaderboardPreference);
            }
            isOptedIn = (Boolean) newValue;
        }
        else if ("leaderboard_preference".equals(preference.getKey()))
        {
            isVisible = (Boolean) newValue;
        }

        // Send the updated player settings.
        if (!TextUtils.isEmpty(eventOid))
        {
            // PlayerUpdateTask takes an opted-out flag, hence the negation; with no event oid
            // nothing is sent, yet the switch change is still accepted.
            new PlayerUpdateTask(eventOid, isVisible, !isOptedIn)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Returning true lets the switch persist the new value.
        return true;
    }
}
