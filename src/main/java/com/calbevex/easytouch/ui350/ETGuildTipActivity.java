package com.calbevex.easytouch.ui350;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;

/**
 * A short tip over the system screen that grants the overlay permission (stage 31), telling what
 * to switch on there. It is an activity, since the app may not draw over other apps yet: its
 * window takes no touches, so the screen beneath stays usable, and it closes by itself after 3 s.
 */
public class ETGuildTipActivity extends Activity {

    static final String EXTRA_STAGE = "stage";
    static final long SHOW_TIME_MS = 3000L;

    private final Handler handler = new Handler();

    public static void start(Context context, int stage) {
        Intent intent = new Intent(context, ETGuildTipActivity.class);
        intent.putExtra(EXTRA_STAGE, stage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setContentView(R.layout.activity_guild_tip);
        int stage = getIntent().getIntExtra(EXTRA_STAGE, 0);
        ((TextView) findViewById(R.id.tv_guild_tip)).setText(
                stage == 31 ? R.string.settings_tip_overlay : R.string.settings_tip_autostart);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SHOW_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
