/*
 * Overrides the ListView's onTouchEvent. A down records the start point and the row under it, a
 * move decides once per gesture whether this is a sideways swipe, and an up or cancel either
 * slides the row out or animates it back. While swiping, events are consumed and the list gets one
 * synthetic cancel; in every other case the event also goes to super. downX, downY, downPosition,
 * downView and swiping describe only the current gesture.
 */
package com.allerex.quicktouch.abroad.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows can be swiped away sideways. A row dragged more than a third of its width
 * slides out and OnDismissCallback.onDismiss(position) reports it (the caller removes the item);
 * a shorter drag puts the row back. Vertical drags scroll and taps click as in any ListView.
 */
public class SlideListView extends ListView {

    /**
     * Called when the slide-out animation ends, with the adapter position captured at the down
     * event.
     */
    public interface OnDismissCallback {
        void onDismiss(int position);
    }

    private OnDismissCallback dismissCallback;
    private final int touchSlop;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private View downView;
    private boolean swiping;

    public SlideListView(Context context) {
        this(context, null);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDismissCallback(OnDismissCallback callback) {
        dismissCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                downPosition = pointToPosition((int) downX, (int) downY);
                // getChildAt takes an index among the visible children. Example: first visible
                // position 10 and touched position 13 give child 3.
                downView = downPosition == INVALID_POSITION ? null
                        : getChildAt(downPosition - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                // There is no row under the down point, for example in the empty space below the
                // last item, so no swipe can start.
                if (downView == null) {
                    break;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Example: with a slop of 16, dx 20 and dy 5 start a swipe, but dx 20 and dy 25
                // stay a scroll.
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // The list stops treating this gesture as a tap or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                    // The row fades as it moves; on a 300-wide row, dx 150 gives an alpha of 0.5.
                    // Math.max(1, …) prevents a division by zero on a row that is not laid out.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, downView.getWidth())));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    final View view = downView;
                    final int position = downPosition;
                    float moved = ev.getX() - downX;
                    swiping = false;
                    downView = null;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(moved) > view.getWidth() / 3f) {
                        slideOut(view, position, moved > 0);
                    } else {
                        // Clearing the listener stops a slide-out listener left on this view's
                        // animator from firing onDismiss when the row returns.
                        view.animate().translationX(0).alpha(1f).setDuration(150).setListener(null);
                    }
                    return true;
                }
                // This gesture was not a swipe, so the row reference is dropped.
                downView = null;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        int width = view.getWidth();
        view.animate().translationX(toRight ? width : -width).alpha(0f).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The list recycles row views for other positions, so the listener, offset
                        // and alpha are reset before the item is reported.
                        view.animate().setListener(null);
                        view.setTranslationX(0);
                        view.setAlpha(1f);
                        if (dismissCallback != null) {
                            dismissCallback.onDismiss(position);
                        }
                    }
                });
    }
}
