package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that never scrolls: it measures itself tall enough to show all its rows, so it can
 * sit inside a scrolling or wrap-content parent.
 */
public class NoScrollGridView21 extends GridView {

    public NoScrollGridView21(Context context) {
        super(context);
    }

    public NoScrollGridView21(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView21(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height makes GridView measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
