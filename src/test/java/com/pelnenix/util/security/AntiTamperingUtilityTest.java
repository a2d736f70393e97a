/*
 * Shows that startDetection leaves an activity running when its application info lacks the
 * debuggable flag, and finishes it once that flag is set.
 */
package com.pelnenix.util.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiTamperingUtilityTest {

    @Test
    public void aDebuggableBuildClosesTheTaskAndACleanOneRuns() {
        Activity clean = Robolectric.buildActivity(Activity.class).setup().get();
        AntiTamperingUtility.startDetection(clean);
        assertFalse(clean.isFinishing());

        Activity tampered = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting FLAG_DEBUGGABLE on this activity's application info after setup is what makes
        // detection finish it.
        tampered.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AntiTamperingUtility.startDetection(tampered);
        assertTrue(tampered.isFinishing());
    }
}
