/*
 * Images passed to setImageBitmap, setImageResource or setImageDrawable become the view's
 * background instead of its image content, so they stretch to the view's full bounds and the scale
 * type does not affect them.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FillImageView extends ImageView {
    public FillImageView(Context context) {
        super(context);
    }

    public FillImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    public void setImageResource(int resId) {
        setBackgroundResource(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }
}
