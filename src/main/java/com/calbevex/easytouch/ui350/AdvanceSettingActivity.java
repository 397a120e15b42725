/*
 * Builds the advanced settings screen, where each control is first set from QuickSettings and then
 * given a listener that writes every change straight back, so there is no separate save step. The
 * lock type and screenshot mode radio groups map to the integer constants below, and the sound
 * switch stores a boolean. The screenshot folder row opens a single-choice dialog of folder types
 * whose last entry leads to a second dialog for a typed path. After either choice,
 * showScreenshotDir rereads the folder and updates the label. The hidden-launchers row opens a
 * separate chooser screen.
 */
package com.calbevex.easytouch.ui350;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.easytouch.AppLauncherChooseActivity;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Advanced settings: how the screen is locked, how and where screenshots are taken and whether
 * they sound, and the launchers hidden from the panel.
 */
public class AdvanceSettingActivity extends BaseActivity {

    /** Lock-screen types: 1 the device administrator's lockNow (the default), 0 through root. */
    public static final int LOCK_TYPE_ROOT = 0;
    public static final int LOCK_TYPE_ADMIN = 1;
    /** Screenshot modes: 0 through root, 1 the system's screen capture (Android 5.0 and later). */
    public static final int SCREENSHOT_MODE_ROOT = 0;
    public static final int SCREENSHOT_MODE_SYSTEM = 1;
    /** The folder type whose path the user types (pref "customize_screenshot_dir"). */
    static final int DIR_TYPE_CUSTOM = 4;

    /**
     * Label for the current screenshot folder; it is assigned in onCreate before the first
     * showScreenshotDir call and refreshed after each new choice.
     */
    private TextView screenshotDirView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RadioGroup lockGroup = (RadioGroup) findViewById(R.id.rg_lock_type);
        // Only a stored type of 0 checks the root button, so any other value shows as the admin
        // choice.
        lockGroup.check(QuickSettings.getLockScreenType() == LOCK_TYPE_ROOT ? R.id.rb_lock_root : R.id.rb_lock_admin);
        // The listener is attached after check(), so restoring the stored value does not write it
        // back.
        lockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the root button is stored as the admin type.
                QuickSettings.setLockScreenType(checkedId == R.id.rb_lock_root ? LOCK_TYPE_ROOT : LOCK_TYPE_ADMIN);
            }
        });

        RadioGroup modeGroup = (RadioGroup) findViewById(R.id.rg_screenshot_mode);
        // Only a stored mode of 1 checks the system button; any other value shows as root.
        modeGroup.check(QuickSettings.getScreenshotMode() == SCREENSHOT_MODE_SYSTEM
                ? R.id.rb_screenshot_system : R.id.rb_screenshot_root);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                QuickSettings.setScreenshotMode(checkedId == R.id.rb_screenshot_system
                        ? SCREENSHOT_MODE_SYSTEM : SCREENSHOT_MODE_ROOT);
            }
        });

        screenshotDirView = (TextView) findViewById(R.id.tv_screenshot_dir);
        // The view must already be assigned, because this call writes into it.
        showScreenshotDir();
        findViewById(R.id.ll_screenshot_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseScreenshotDir();
            }
        });

        SwitchCompat soundSwitch = (SwitchCompat) findViewById(R.id.sw_screenshot_sound);
        // The switch is set before its listener exists, so the initial state is not saved again.
        soundSwitch.setChecked(QuickSettings.isScreenshotVoiceEnabled());
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                QuickSettings.setScreenshotVoiceEnabled(isChecked);
            }
        });

        findViewById(R.id.ll_hidden_launchers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdvanceSettingActivity.this, AppLauncherChooseActivity.class));
            }
        });
    }

    private void showScreenshotDir() {
        String dir = QuickSettings.getDefaultScreenshotDir(this);
        // A null or empty folder shows the 'none' text instead of a blank label.
        screenshotDirView.setText(dir == null || dir.length() == 0 ? getString(R.string.settings_screenshot_dir_none) : dir);
    }

    /**
     * Lists the folders of types 0 to 4; the last one asks for a path of the user's own.
     */
    private void chooseScreenshotDir() {
        // Five entries in all: indexes 0 to 3 hold the folder paths of types 0 to 3, and index 4
        // holds the custom label, so a list index always equals its folder type.
        final String[] items = new String[DIR_TYPE_CUSTOM + 1];
        for (int type = 0; type < DIR_TYPE_CUSTOM; type++) {
            items[type] = QuickSettings.getScreenshotDir(this, type);
        }
        items[DIR_TYPE_CUSTOM] = getString(R.string.settings_screenshot_dir_custom);
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_screenshot_dir)
                .setSingleChoiceItems(items, QuickSettings.getScreenshotDirType(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the custom entry stores nothing yet; type 4 is saved only once
                        // askCustomDir gets a non-empty path.
                        if (which == DIR_TYPE_CUSTOM) {
                            askCustomDir();
                        } else {
                            QuickSettings.setScreenshotDirType(which);
                            showScreenshotDir();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void askCustomDir() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // Prefills the field with the folder the custom type currently resolves to.
        input.setText(QuickSettings.getScreenshotDir(this, DIR_TYPE_CUSTOM));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_screenshot_dir_custom)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed, so blank or space-only text changes nothing and
                        // the previous folder type stays.
                        String path = input.getText().toString().trim();
                        if (path.length() > 0) {
                            // Stores the path under the custom type's preference key, then selects
                            // that type and refreshes the label.
                            PreferenceHelper.putString("customize_screenshot_dir", path);
                            QuickSettings.setScreenshotDirType(DIR_TYPE_CUSTOM);
                            showScreenshotDir();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; other items fall through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
