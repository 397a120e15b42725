package com.calbevex.easytouch.ui350;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.ResourceUtil;
import com.calbevex.simpletools.common.BaseActivity;

/**
 * The float button's size and opacity and the panel's opacity. Each slider stores its value as it
 * moves; the float button service applies them when the main screen comes back
 * (ACTION_CLIENT_RESUMED), and the panel reads its opacity each time it opens.
 */
public class DisplaySettingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /** The button's idle opacity (of 255): at least 25, so it never vanishes, and at most 230,
     * since the guide button applies getAlpha()+25. */
    static final int MIN_ALPHA = 25;
    static final int MAX_ALPHA = 230;
    /** The panel keeps at least this opacity (of 255), so it never vanishes. */
    static final int MIN_ALPHA2 = 55;

    private int minSize;
    private SeekBar sizeBar;
    private SeekBar alphaBar;
    private SeekBar alpha2Bar;
    private TextView sizeText;
    private TextView alphaText;
    private TextView alpha2Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The size is in pixels, its default half of size_float_button; the slider goes from a
        // quarter of that dimension to the whole of it.
        int fullSize = (int) getResources().getDimension(
                ResourceUtil.getIdentifier(this, "dimen", "size_float_button"));
        minSize = fullSize / 4;
        sizeBar = (SeekBar) findViewById(R.id.sb_size);
        alphaBar = (SeekBar) findViewById(R.id.sb_alpha);
        alpha2Bar = (SeekBar) findViewById(R.id.sb_alpha2);
        sizeText = (TextView) findViewById(R.id.tv_size_value);
        alphaText = (TextView) findViewById(R.id.tv_alpha_value);
        alpha2Text = (TextView) findViewById(R.id.tv_alpha2_value);

        sizeBar.setMax(fullSize - minSize);
        sizeBar.setProgress(QuickSettings.getDefaultSize(this) - minSize);
        alphaBar.setMax(MAX_ALPHA - MIN_ALPHA);
        alphaBar.setProgress(QuickSettings.getAlpha() - MIN_ALPHA);
        alpha2Bar.setMax(255 - MIN_ALPHA2);
        alpha2Bar.setProgress(QuickSettings.getAlpha2() - MIN_ALPHA2);
        showValues();

        sizeBar.setOnSeekBarChangeListener(this);
        alphaBar.setOnSeekBarChangeListener(this);
        alpha2Bar.setOnSeekBarChangeListener(this);
    }

    private void showValues() {
        sizeText.setText(String.valueOf(QuickSettings.getDefaultSize(this)));
        alphaText.setText(percent(QuickSettings.getAlpha()));
        alpha2Text.setText(percent(QuickSettings.getAlpha2()));
    }

    private static String percent(int alpha) {
        return (alpha * 100 / 255) + "%";
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_size:
                QuickSettings.setSize(progress + minSize);
                break;
            case R.id.sb_alpha:
                QuickSettings.setAlpha(progress + MIN_ALPHA);
                break;
            case R.id.sb_alpha2:
                QuickSettings.setAlpha2(progress + MIN_ALPHA2);
                break;
            default:
                break;
        }
        showValues();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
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
