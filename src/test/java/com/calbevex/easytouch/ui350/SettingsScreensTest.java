/*
 * Exercises the settings activities, checking that each control writes its value through to
 * QuickSettings or PreferenceHelper at once and shows it again on a freshly built activity.
 * Navigation is checked by reading, in order, the component of each activity started through the
 * application shadow. Tips added as windows outside any activity are found in the view list of
 * ShadowWindowManagerImpl. Tips that close by themselves are checked by advancing the main looper
 * clock by 3000 ms.
 */
package com.calbevex.easytouch.ui350;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.WeatherTempUnitDialog;
import com.calbevex.easytouch.AppLauncherChooseActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Activities started from any screen are recorded on this application, so one shadow sees them
     * all.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String nextStarted() {
        // Each call removes the intent it reads, so successive calls check successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private List<View> windows() {
        // Views added through the window manager, in order, so the last element is the newest tip.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The hub opens its screens; each control is stored at once and shown again on reopening. */
    @Test
    public void openEachScreenChangeEachControlAndSeeItKept() {
        SettingAcitivity hub = Robolectric.buildActivity(SettingAcitivity.class).setup().get();
        assertEquals(app.getString(R.string.settings), text(hub, R.id.tv_bottom_bar_title));
        // Paired by index: clicking rows[i] must start screens[i].
        int[] rows = {R.id.tv_setting_panel, R.id.tv_setting_feedback, R.id.tv_setting_help};
        Class<?>[] screens = {GestureSettingActivity.class, GeneralSettingActivity.class, AdvanceSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
        // Back starts ClientMainActivity and finishes the hub.
        hub.findViewById(R.id.BTN_bottom_back).performClick();
        assertEquals(ClientMainActivity.class.getName(), nextStarted());
        assertTrue(hub.isFinishing());

        // general: every switch shows its stored value, flips it, and comes back as stored
        int[] switches = {R.id.sw_hide_to_notification_bar, R.id.sw_hide_when_screen_off, R.id.sw_smart_hide,
                R.id.sw_full_screen_hide, R.id.sw_optional_position, R.id.sw_smart_displacement,
                R.id.sw_vibrate_open, R.id.sw_anim_open};
        // stored[i] reads the setting behind switches[i]. The screen-off switch is negated because
        // it shows the opposite of isHideWhenScreenOff(): checked by default means false is
        // stored, and after the click true is stored.
        BooleanSupplier[] stored = {QuickSettings::isHideToNotificationBar, () -> !QuickSettings.isHideWhenScreenOff(),
                QuickSettings::isSmartHide, QuickSettings::isFullScreenHideSwitch, QuickSettings::isOptionalPosition,
                QuickSettings::isSmartDisplacement, QuickSettings::isVibrateOpenEnabled, QuickSettings::isAnimOpenEnabled};
        // defaults[i] is the checked state switches[i] shows before any click.
        boolean[] defaults = {false, true, true, true, false, false, false, true};
        GeneralSettingActivity general = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(defaults[i], checked(general, switches[i]));
            general.findViewById(switches[i]).performClick();
            assertEquals(!defaults[i], stored[i].getAsBoolean());
        }
        // A new activity reads only stored values, so every switch must now show the flipped
        // state.
        general = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        for (int i = 0; i < switches.length; i++) {
            assertEquals(!defaults[i], checked(general, switches[i]));
        }

        // the temperature unit: a choice is kept only by OK
        assertEquals(app.getString(R.string.settings_temp_fahrenheit), text(general, R.id.tv_temp_unit));
        // The same choice is made twice, first closed with cancel and then with OK. Only OK stores
        // it.
        for (int button : new int[] {R.id.btn_cancle, R.id.btn_ok}) {
            general.findViewById(R.id.ll_temp_unit).performClick();
            WeatherTempUnitDialog dialog = (WeatherTempUnitDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.item_sheshidu).performClick();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        // The default of 1 passed here means the assert passes only if 0 was really written.
        assertEquals(0, PreferenceHelper.getInt("weather_temp_unit", 1));
        assertEquals(app.getString(R.string.settings_temp_celsius), text(general, R.id.tv_temp_unit));

        // advanced: lock type, screenshot mode, a folder of one's own, sound, hidden launchers
        AdvanceSettingActivity advanced = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        // Lock type starts at 1. Clicking rb_lock_root is expected to store 0.
        assertEquals(1, QuickSettings.getLockScreenType());
        ((RadioButton) advanced.findViewById(R.id.rb_lock_root)).performClick();
        ((RadioButton) advanced.findViewById(R.id.rb_screenshot_system)).performClick();
        // Screenshot sound starts enabled, so this click turns it off.
        advanced.findViewById(R.id.sw_screenshot_sound).performClick();
        // Before any choice, the shown directory is the one for directory type 2.
        assertEquals(QuickSettings.getScreenshotDir(app, 2), text(advanced, R.id.tv_screenshot_dir));
        advanced.findViewById(R.id.ll_screenshot_dir).performClick();
        // Item 4 of the directory list opens a second dialog with a text field for a path of one's
        // own.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("/sdcard/MyShots");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posts before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, QuickSettings.getLockScreenType());
        assertEquals(1, QuickSettings.getScreenshotMode());
        assertFalse(QuickSettings.isScreenshotVoiceEnabled());
        assertEquals(4, QuickSettings.getScreenshotDirType());
        assertEquals("/sdcard/MyShots", QuickSettings.getDefaultScreenshotDir(app));
        advanced.findViewById(R.id.ll_hidden_launchers).performClick();
        assertEquals(AppLauncherChooseActivity.class.getName(), nextStarted());
        advanced = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        assertTrue(((RadioButton) advanced.findViewById(R.id.rb_lock_root)).isChecked());
        assertTrue(((RadioButton) advanced.findViewById(R.id.rb_screenshot_system)).isChecked());
        assertFalse(checked(advanced, R.id.sw_screenshot_sound));
        assertEquals("/sdcard/MyShots", text(advanced, R.id.tv_screenshot_dir));

        // display: size and the two opacities
        DisplaySettingActivity display = Robolectric.buildActivity(DisplaySettingActivity.class).setup().get();
        // The float button's full size in pixels, which the size bar is measured against.
        int full = (int) app.getResources().getDimension(R.dimen.size_float_button);
        SeekBar size = (SeekBar) display.findViewById(R.id.sb_size);
        // For example, if full were 100, the bar would start at 50 - 25 = 25.
        assertEquals(full / 2 - full / 4, size.getProgress());
        // At its maximum, the bar stores a size equal to full.
        size.setProgress(size.getMax());
        ((SeekBar) display.findViewById(R.id.sb_alpha)).setProgress(100);
        ((SeekBar) display.findViewById(R.id.sb_alpha2)).setProgress(0);
        assertEquals(full, QuickSettings.getDefaultSize(app));
        // Progress 100 on sb_alpha stores 125, and 0 on sb_alpha2 stores 55, so neither bar stores
        // its raw progress.
        assertEquals(125, QuickSettings.getAlpha());
        assertEquals(55, QuickSettings.getAlpha2());

        // about: name and version
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name), text(about, R.id.tv_about_name));
        assertTrue(text(about, R.id.tv_about_version).endsWith("1.0"));
    }

    /** The initial setup for a ROM family and the tips that close by themselves. */
    @Test
    public void initialSettingAndTips() {
        // start() goes through the application. Its recorded intent is then handed to
        // buildActivity so the extras reach the screen. Code 20 is expected to show the
        // settings_initial_emui text.
        InitialSettingActivity.start(app, 20);
        Intent start = shadowOf(app).getNextStartedActivity();
        InitialSettingActivity initial = Robolectric.buildActivity(InitialSettingActivity.class, start).setup().get();
        assertEquals(app.getString(R.string.settings_initial_emui), text(initial, R.id.tv_initial_setting_text));
        initial.findViewById(R.id.btn_initial_setting_go).performClick();
        Intent go = shadowOf(app).getNextStartedActivity();
        // The go button opens this package's application details screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, go.getAction());
        assertEquals("package:" + app.getPackageName(), go.getDataString());

        ETGuildTipActivity.start(app, 31);
        ETGuildTipActivity tip = Robolectric.buildActivity(ETGuildTipActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.settings_tip_overlay), text(tip, R.id.tv_guild_tip));
        // FLAG_NOT_TOUCHABLE lets touches pass through the tip to whatever lies below.
        assertTrue((tip.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Within 3000 ms of clock time the tip finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(tip.isFinishing());
    }

    /** The auto-start tip over other apps closes by itself; its window type follows "hide on the lock screen". */
    @Test
    public void autoStartTipFollowsTheLockScreenSetting() {
        // Code 23 is expected to show the settings_initial_flyme text in a window added directly
        // to the window manager.
        ETAutoStartTip.show(app, 23);
        View tipWindow = windows().get(windows().size() - 1);
        assertEquals(app.getString(R.string.settings_initial_flyme), ((TextView) tipWindow.findViewById(R.id.tv_floattip_text)).getText().toString());
        // With the default settings, the tip window is TYPE_SYSTEM_ALERT.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) tipWindow.getLayoutParams()).type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3000 ms of clock time the tip has removed its own window.
        assertFalse(windows().contains(tipWindow));
        // keep the windows over the lock screen: the tips use the window type shown there
        QuickSettings.setHideWhenScreenOff(false);
        // Only the window type is checked for this code.
        ETAutoStartTip.show(app, 101);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                ((WindowManager.LayoutParams) windows().get(windows().size() - 1).getLayoutParams()).type);
    }
}
