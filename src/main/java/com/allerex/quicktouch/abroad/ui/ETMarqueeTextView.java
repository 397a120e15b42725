/*
 * TextView whose isFocused always reports true, because the private flag starts true and nothing
 * changes it, so a marquee-ellipsized label keeps scrolling without real focus.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ETMarqueeTextView extends TextView {
    public ETMarqueeTextView(Context context) {
        super(context);
    }

    public ETMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean focused = true;
    @Override
    public boolean isFocused() {
        return focused;
    }
}
