package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;

/**
 * Root view of an overlay window (layout_my_floattip). Its children are placed by x/y, and the
 * key events the window receives go first to an optional listener; null means no key handling.
 */
public class WindowView extends AbsoluteLayout {

    /**
     * Answers true when it handled the key.
     */
    public interface OnWindowKeyListener {
        boolean onWindowKey(KeyEvent event);
    }

    private OnWindowKeyListener keyListener;

    public WindowView(Context context) {
        super(context);
    }

    public WindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWindowKeyListener(OnWindowKeyListener listener) {
        this.keyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyListener != null && keyListener.onWindowKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
