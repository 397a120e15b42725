package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * The floating touch button. Added to the WindowManager as its own window, it follows the finger
 * (moving its WindowManager.LayoutParams), and tells its owner of a tap, a long press, a drop
 * (with the new place), a drop on the bottom edge (hide) and, a moment after the finger left it,
 * that its alpha may go back to the idle value.
 */
public class FloatImageButton extends FrameLayout {
    private static final String TAG = FloatImageButton.class.getSimpleName();

    public interface OnTapListener {
        void onTap();
    }

    public interface OnLongPressListener {
        void onLongPress();
    }

    public interface OnHideListener {
        void onHide();
    }

    public interface OnAlphaUpdateListener {
        void onAlphaUpdate();
    }

    public interface OnMoveListener {
        void onMoved(int x, int y);
    }

    /** How long after the finger leaves the button its alpha goes back to the idle value. */
    static final long ALPHA_RESTORE_DELAY = 2000L;

    private View button;
    private OnTapListener tapListener;
    private OnLongPressListener longPressListener;
    private OnHideListener hideListener;
    private OnAlphaUpdateListener alphaUpdateListener;
    private OnMoveListener moveListener;

    private float downRawX, downRawY;
    private int downX, downY;
    private boolean moved;
    private boolean longPressed;
    private final int touchSlop;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (longPressListener != null) {
                longPressListener.onLongPress();
            }
        }
    };

    private final Runnable alphaRunnable = new Runnable() {
        @Override
        public void run() {
            if (alphaUpdateListener != null) {
                alphaUpdateListener.onAlphaUpdate();
            }
        }
    };

    public FloatImageButton(Context context) {
        this(context, null);
    }

    public FloatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_float_button, this, true);
        button = findViewById(R.id.iv_float_button);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The view whose background takes the alpha. */
    public View getFloatButton() {
        return button;
    }

    /** Sizes the round button to size x size pixels. */
    public void setButtonSize(int size) {
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        lp.width = size;
        lp.height = size;
        button.setLayoutParams(lp);
    }

    public void setButtonAlpha(int alpha) {
        Drawable background = button.getBackground();
        if (background != null) {
            background.mutate().setAlpha(alpha);
            button.invalidate();
        }
    }

    public void setOnTapListener(OnTapListener l) {
        tapListener = l;
    }

    public void setOnLongPressListener(OnLongPressListener l) {
        longPressListener = l;
    }

    public void setOnHideListener(OnHideListener l) {
        hideListener = l;
    }

    public void setOnAlphaUpdateListener(OnAlphaUpdateListener l) {
        alphaUpdateListener = l;
    }

    public void setOnMoveListener(OnMoveListener l) {
        moveListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        WindowManager.LayoutParams lp = getLayoutParams() instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) getLayoutParams() : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = lp != null ? lp.x : 0;
                downY = lp != null ? lp.y : 0;
                moved = false;
                longPressed = false;
                removeCallbacks(alphaRunnable);
                setButtonAlpha(255);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!moved && !longPressed && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moved = true;
                    removeCallbacks(longPressRunnable);
                }
                if (moved && lp != null) {
                    lp.x = downX + (int) dx;
                    lp.y = downY + (int) dy;
                    updateWindow(lp);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (moved) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    if (up && hideListener != null && event.getRawY() >= dm.heightPixels - getHeight() / 2) {
                        // Dropped on the bottom edge: the owner decides whether to hide.
                        hideListener.onHide();
                    }
                    if (lp != null) {
                        lp.x = Math.max(0, Math.min(lp.x, dm.widthPixels - getWidth()));
                        lp.y = Math.max(0, Math.min(lp.y, dm.heightPixels - getHeight()));
                        updateWindow(lp);
                        if (moveListener != null) {
                            moveListener.onMoved(lp.x, lp.y);
                        }
                    }
                } else if (up && !longPressed && tapListener != null) {
                    tapListener.onTap();
                }
                postDelayed(alphaRunnable, ALPHA_RESTORE_DELAY);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void updateWindow(WindowManager.LayoutParams lp) {
        try {
            if (getParent() != null) {
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.updateViewLayout(this, lp);
            } else {
                setLayoutParams(lp);
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }
}
