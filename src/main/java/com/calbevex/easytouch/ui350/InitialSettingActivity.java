package com.calbevex.easytouch.ui350;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * The initial setup a ROM family needs so the float button keeps running: a text on what to
 * allow, and a button to the system screen where it is allowed (this app's details screen, which
 * every ROM has; the device's settings when even that cannot be opened).
 */
public class InitialSettingActivity extends BaseActivity {

    private static final String TAG = InitialSettingActivity.class.getSimpleName();
    static final String EXTRA_STAGE = "stage";

    /**
     * Stages as the main screen passes them: 32 HTC, 101/102 auto-start ROMs, 103/104 ROM "v2"/"v3",
     * 20 EMUI, 21/22 ColorOS old/new, 23 Flyme. Started with the application context.
     */
    public static void start(Context context, int stage) {
        Intent intent = new Intent(context, InitialSettingActivity.class);
        intent.putExtra(EXTRA_STAGE, stage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static int getMessage(int stage) {
        switch (stage) {
            case 32:
                return R.string.settings_initial_htc;
            case 20:
                return R.string.settings_initial_emui;
            case 21:
            case 22:
                return R.string.settings_initial_coloros;
            case 23:
                return R.string.settings_initial_flyme;
            default:
                return R.string.settings_initial_autostart;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int stage = getIntent().getIntExtra(EXTRA_STAGE, 0);
        ((TextView) findViewById(R.id.tv_initial_setting_text)).setText(getMessage(stage));
        findViewById(R.id.btn_initial_setting_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSystemSettings();
            }
        });
    }

    private void openSystemSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception e1) {
                ErrorLogger.log(TAG, e1);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
