/*
 * Edits the float button's behaviour settings held in QuickSettings. Each switch is bound to one
 * setting: onCreate reads the stored value into it, and onCheckedChanged writes each change back
 * at once, with no save step. The temperature unit lives in PreferenceHelper instead. It is chosen
 * through WeatherTempUnitDialog, and showTempUnit re-reads it to refresh its label.
 */
package com.calbevex.easytouch.ui350;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.WeatherTempUnitDialog;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * How the float button behaves: hiding rules, placing, what opening the panel does, and the
 * temperature unit. Each switch shows the stored value and stores each change at once.
 */
public class GeneralSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Label of the current temperature unit. showTempUnit rewrites it at start and after each
     * choice in the dialog.
     */
    private TextView tempUnitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bind(R.id.sw_hide_to_notification_bar, QuickSettings.isHideToNotificationBar());
        // isHideWhenScreenOff answers the opposite of the stored choice (true = the windows stay
        // over the lock screen), so the switch shows the stored choice itself.
        bind(R.id.sw_hide_when_screen_off, !QuickSettings.isHideWhenScreenOff());
        bind(R.id.sw_smart_hide, QuickSettings.isSmartHide());
        bind(R.id.sw_full_screen_hide, QuickSettings.isFullScreenHideSwitch());
        bind(R.id.sw_optional_position, QuickSettings.isOptionalPosition());
        bind(R.id.sw_smart_displacement, QuickSettings.isSmartDisplacement());
        bind(R.id.sw_vibrate_open, QuickSettings.isVibrateOpenEnabled());
        bind(R.id.sw_anim_open, QuickSettings.isAnimOpenEnabled());

        tempUnitView = (TextView) findViewById(R.id.tv_temp_unit);
        showTempUnit();
        // The callback ignores modeNum and re-reads the stored unit. So the label is right only if
        // the dialog stores the choice before it calls back.
        findViewById(R.id.ll_temp_unit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeatherTempUnitDialog dialog = new WeatherTempUnitDialog(GeneralSettingActivity.this);
                dialog.listener = new WeatherTempUnitDialog.OnUnitSelectedListener() {
                    @Override
                    public void onUnitSelected(int modeNum) {
                        showTempUnit();
                    }
                };
                dialog.show();
            }
        });
    }

    /**
     * Sets the checked state before attaching the listener, so this first setChecked never reaches
     * onCheckedChanged. In the reverse order, every bound switch would write its value back once
     * on each start.
     */
    private void bind(int id, boolean checked) {
        SwitchCompat view = (SwitchCompat) findViewById(id);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(this);
    }

    private void showTempUnit() {
        // Same key and default (1, Fahrenheit) as WeatherTempUnitDialog.
        int unit = PreferenceHelper.getInt("weather_temp_unit", 1);
        // Any stored value other than 0 shows Fahrenheit: the default 1, and also an unexpected
        // value such as 2.
        tempUnitView.setText(unit == 0 ? R.string.settings_temp_celsius : R.string.settings_temp_fahrenheit);
    }

    /**
     * Reached only by changes made after binding. Each case writes its one setting straight away,
     * and ids outside the eight bound switches fall through to default.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        switch (view.getId()) {
            case R.id.sw_hide_to_notification_bar:
                QuickSettings.setHideToNotificationBar(checked);
                break;
            case R.id.sw_hide_when_screen_off:
                // Stores the switch state unchanged; only the read in onCreate is inverted.
                QuickSettings.setHideWhenScreenOff(checked);
                break;
            case R.id.sw_smart_hide:
                QuickSettings.setSmartHide(checked);
                break;
            case R.id.sw_full_screen_hide:
                QuickSettings.setFullScreenHideSwitch(checked);
                break;
            case R.id.sw_optional_position:
                QuickSettings.setOptionalPosition(checked);
                break;
            case R.id.sw_smart_displacement:
                QuickSettings.setSmartDisplacement(checked);
                break;
            case R.id.sw_vibrate_open:
                QuickSettings.setVibrateOpenEnabled(checked);
                break;
            case R.id.sw_anim_open:
                QuickSettings.setAnimOpenEnabled(checked);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and just closes the screen; other
        // items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
