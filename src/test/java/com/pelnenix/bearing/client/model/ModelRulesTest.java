/*
 * Checks model rules against saved rows. The first test covers what a signed-in user may do per
 * event, read from UserProfile rows; replacing user groups; and AppSetting values kept one row per
 * name. The second test covers OpenedEvent: a saved opened event is read back through a separate
 * instance, which reports feature changes to a registered listener. Clearing it empties that
 * shared state, and after unregistering no further callbacks arrive. Rows come from ModelFixtures.
 */
package com.pelnenix.bearing.client.model;

import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static com.pelnenix.bearing.client.model.ModelFixtures.selectEvent;
import static com.pelnenix.bearing.client.model.ModelFixtures.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @After
    public void tearDown() {
        // Resets the static selected event that selectEvent sets.
        Event.setSelectedEvent((Event) null);
    }

    @Test
    public void whatTheUserMayDoInAnEventComesFromTheProfileForIt() {
        selectEvent("e1");
        // No user row exists yet, so the ident is null before signIn.
        assertEquals(null, User.getInstance().getIdent());
        signIn("me");
        // p1 has an access token for e1, so the user counts as authenticated and blocked there,
        // with groups g1 and g2.
        row(new UserProfile(), "p1", "event_oid", "e1", "access_token", "t", "is_blocked", true,
                "user_group_oids", Arrays.asList("g1", "g2"));
        // p2 has no token, so e2 is not authenticated. p1 sets no visibility key, yet e1 is
        // expected to be visible. e3 has no profile at all.
        row(new UserProfile(), "p2", "event_oid", "e2", "is_visible_on_attendee_list", false);
        User user = User.getInstance();
        assertEquals("me", user.getIdent());
        assertTrue(user.isAuthenticatedInEvent("e1") && user.isBlockedFromEvent("e1"));
        assertTrue(user.isVisibleOnAttendeeList("e1") && !user.isVisibleOnAttendeeList("e2"));
        assertFalse(user.isAuthenticatedInEvent("e2") || user.hasProfileForEvent("e3"));

        row(new UserGroup(), "old");
        // Updating with g1 and g2 leaves exactly those two groups and removes "old".
        UserGroup.updateUserGroupOids(user.getUserGroupOids());
        assertEquals(2, UserGroup.getGroupOidsCountFromDb());
        assertNull(UserGroup.findFirstByOid(UserGroup.class, "old"));

        AppSetting.saveSettingValueForName("true", "loginToSyncRatings");
        assertTrue(AppSetting.settingEnabledForKey("loginToSyncRatings"));
        AppSetting.saveSettingValueForName("false", "loginToSyncRatings");
        assertFalse(AppSetting.settingEnabledForKey("loginToSyncRatings"));
        // Saving the same name twice keeps a single row, holding the latest value.
        assertEquals(1, SyncObject.getCount(AppSetting.class, null));
    }

    @Test
    public void theOpenedEventOutlivesItsObjectsAndTellsOfFeatureChanges() {
        OpenedEvent opened = new OpenedEvent();
        // Nothing has been saved yet, so the oid is null.
        assertNull(opened.getOid());
        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> changed.add(key);
        opened.registerChangeListener(listener);

        Event event = new Event();
        event.setOid("e1");
        event.setFeatures(Arrays.asList("messaging"));
        event.put("is_my_stuff_enabled", true);
        // A second instance saves e1; opened sees it afterwards, so both read the same stored
        // state.
        new OpenedEvent(event).save();
        // Idling delivers the queued change callbacks to the listener.
        ShadowLooper.idleMainLooper();
        assertEquals("e1", opened.getOid());
        assertTrue(opened.isFeatureEnabled(Event.Feature.MESSAGING) && opened.isMyStuffEnabled());
        // Only messaging is in the feature list, and no login flag was set.
        assertFalse(opened.isFeatureEnabled(Event.Feature.EXTERNAL_SHARING) || opened.isLoginEnabled());
        assertTrue(changed.contains("features"));

        opened.unregisterChangeListener(listener);
        changed.clear();
        opened.clear();
        // The listener was removed before clear, so no keys may be recorded, and a fresh instance
        // finds no oid.
        ShadowLooper.idleMainLooper();
        assertNull(new OpenedEvent().getOid());
        assertTrue(changed.isEmpty());
    }
}
