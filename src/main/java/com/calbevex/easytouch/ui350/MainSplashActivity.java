package com.calbevex.easytouch.ui350;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allerex.quicktouch.abroad.guide.GuideManager;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

/**
 * The launcher activity. It shows nothing itself: it opens the main screen, with the first-run
 * guide above it until the guide has been shown, and closes.
 */
public class MainSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ClientMainActivity.class));
        // Until it has been shown, the first-run guide opens above the main screen.
        if (!QuickSettings.getInstance().isGuideShown(this)) {
            GuideManager.start(this);
        }
        finish();
    }
}
