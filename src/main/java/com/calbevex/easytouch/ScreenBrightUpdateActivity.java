package com.calbevex.easytouch;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.settings.QuickSettings;

/**
 * Started after the system brightness was written: applies that value to its own window, which
 * makes the new brightness take effect at once, then finishes.
 */
public class ScreenBrightUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (QuickSettings.isAutoBrightnessOn(this)) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            int brightness = QuickSettings.getScreenBrightness(this);
            // 0 would switch the screen off: keep at least 1 of 255.
            lp.screenBrightness = Math.max(brightness, 1) / 255f;
        }
        getWindow().setAttributes(lp);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }
}
