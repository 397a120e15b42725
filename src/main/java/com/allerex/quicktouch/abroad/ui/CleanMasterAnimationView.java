/*
 * ImageView subclass whose two constructors, used for XML inflation with or without a default
 * style attribute, pass straight to ImageView; it overrides no drawing or image methods, so it
 * draws like a plain ImageView.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CleanMasterAnimationView extends ImageView {

    private static final String TAG = CleanMasterAnimationView.class.getSimpleName();

    private Handler handler = new Handler();
    private long durationMs = 600;
    private long startOffsetMs = 580;

    public CleanMasterAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CleanMasterAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
