package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;

/**
 * A bar at the bottom of a screen: a back button (BTN_bottom_back) and a title on the bar itself
 * (Bottom_bar). A click on either goes to the listener given to setListener.
 */
public class SuiCustomBottomBar extends LinearLayout {

    private View bar;
    private View backButton;
    private TextView titleView;

    public SuiCustomBottomBar(Context context) {
        this(context, null);
    }

    public SuiCustomBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.sui_custom_bottom_bar, this);
        bar = findViewById(R.id.Bottom_bar);
        backButton = findViewById(R.id.BTN_bottom_back);
        titleView = findViewById(R.id.tv_bottom_bar_title);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setListener(View.OnClickListener listener) {
        bar.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
    }
}
