/*
 * Lets the user pick Celsius or Fahrenheit with two ETRadioButtons that act as a pair, and stores
 * the choice under the "weather_temp_unit" preference. onCreate loads the saved value, a tap on
 * either item sets both checks, OK saves and notifies the listener, and cancel closes without
 * saving.
 */
package com.allerex.quicktouch.abroad.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

public final class WeatherTempUnitDialog extends Dialog implements
        View.OnClickListener {
    public interface OnUnitSelectedListener {
        void onUnitSelected(int modeNum);
    }

    private ETRadioButton celsiusButton;
    private ETRadioButton fahrenheitButton;
    private View cancelButton;
    private View okButton;
    /**
     * Optional callback set from outside; it gets the same value that was just saved, after the
     * write.
     */
    public OnUnitSelectedListener listener;

    public WeatherTempUnitDialog(Context context) {
        super(context, R.style.WeatherTempSettingDialog);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_sheshidu:
                // Tapping the item that is already checked does nothing, so once one item is
                // checked exactly one stays checked.
                if (!celsiusButton.getCheckState()) {
                    celsiusButton.setCheck(true);
                    fahrenheitButton.setCheck(false);
                }
                break;
            case R.id.item_huashi:
                if (!fahrenheitButton.getCheckState()) {
                    celsiusButton.setCheck(false);
                    fahrenheitButton.setCheck(true);
                }
                break;
            case R.id.btn_cancle:
                dismiss();
                break;
            case R.id.btn_ok:
                // Only the Celsius item is read: anything but a checked Celsius item saves 1.
                boolean isCelsius = celsiusButton.getCheckState();
                // 0 = Celsius, 1 = Fahrenheit
                final int unit = isCelsius ? 0 : 1;
                PreferenceHelper.putInt("weather_temp_unit", unit);
                if (listener != null) {
                    listener.onUnitSelected(unit);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_weather_temp_unit_select);
        celsiusButton = findViewById(R.id.item_sheshidu);
        fahrenheitButton = findViewById(R.id.item_huashi);
        cancelButton = findViewById(R.id.btn_cancle);
        okButton = findViewById(R.id.btn_ok);
        celsiusButton.setOnClickListener(this);
        fahrenheitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // With nothing saved the default is 1, Fahrenheit; a stored value other than 0 or 1 leaves
        // both items unchecked.
        int savedUnit = PreferenceHelper.getInt("weather_temp_unit", 1);
        celsiusButton.setCheck(savedUnit == 0);
        fahrenheitButton.setCheck(savedUnit == 1);
    }
}
