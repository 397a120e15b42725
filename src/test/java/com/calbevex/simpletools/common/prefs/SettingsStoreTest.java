package com.calbevex.simpletools.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allerex.quicktouch.abroad.util.IntervalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings store the whole app reads without a Context, as the Application sets it up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void absentKeysAnswerDefaultsAndValuesRoundTrip() {
        assertFalse(PreferenceHelper.getBoolean("first_login_in_panel", false));
        assertEquals(42, PreferenceHelper.getInt("size", 42));
        assertEquals(-1L, PreferenceHelper.getLong("expire", -1L));
        assertEquals("", PreferenceHelper.getString("pngPath", ""));

        PreferenceHelper.putBoolean("first_login_in_panel", true);
        PreferenceHelper.putInt("size", 96);
        PreferenceHelper.putLong("expire", 3600L);
        PreferenceHelper.putString("pngPath", "/x.png");
        assertTrue(PreferenceHelper.getBoolean("first_login_in_panel", false));
        assertEquals(96, PreferenceHelper.getInt("size", 42));
        assertEquals(3600L, PreferenceHelper.getLong("expire", -1L));
        assertEquals("/x.png", PreferenceHelper.getString("pngPath", ""));

        // a key read as another type than it was stored answers the default
        assertEquals(7, PreferenceHelper.getInt("pngPath", 7));
    }

    /** ClientMainActivity's update check: at most once a day, counted from the last marked run. */
    @Test
    public void dailyIntervalCountsFromTheLastMarkedRun() {
        long day = 86400000L;
        long now = System.currentTimeMillis();
        assertTrue(IntervalUtils.isIntervalElapsed("check_version_update", day, now));

        IntervalUtils.markIntervalRun("check_version_update");
        long marked = System.currentTimeMillis();
        assertFalse(IntervalUtils.isIntervalElapsed("check_version_update", day, marked + 3600000L));
        assertTrue(IntervalUtils.isIntervalElapsed("check_version_update", day, marked + day + 1000L));
        // other keys keep their own time
        assertTrue(IntervalUtils.isIntervalElapsed("other_check", day, marked));
    }
}
