/*
 * Checks one favourite slot end to end, with native graphics so the app's icon can be drawn into a
 * real PNG: saving the app's own activity into slot 7 writes favor_icon_7.png under
 * PreferenceHelper.filesPath and stores the key favor_icon_7.
 */
package com.allerex.quicktouch.abroad.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A panel favourite keeps its icon as a PNG under its key, and clearing the slot deletes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteIconTest {

    @Test
    public void favouriteIconIsSavedUnderItsKeyAndDeletedWithTheSlot() {
        Context c = RuntimeEnvironment.getApplication();
        QuickSettings.saveFavoriteAction(c, "7", c.getPackageName(), "com.calbevex.easytouch.ui350.ClientMainActivity");

        // filesPath was set by PreferenceHelper.init during application start and defaults to the
        // files folder.
        File png = new File(PreferenceHelper.filesPath, "favor_icon_7.png");
        assertEquals("favor_icon_7", PreferenceHelper.getString("favor_icon_7", null));
        assertTrue(png.isFile());
        assertNotNull(ApkUtils.loadIcon(c, "favor_icon_7"));

        // An empty package with a null class clears the slot: the PNG is deleted, the key reads as
        // an empty string, and loadIcon answers null.
        QuickSettings.saveFavoriteAction(c, "7", "", null);
        assertFalse(png.exists());
        assertEquals("", PreferenceHelper.getString("favor_icon_7", null));
        assertNull(ApkUtils.loadIcon(c, "favor_icon_7"));
    }
}
