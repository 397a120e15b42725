package com.allerex.quicktouch.abroad.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.allerex.quicktouch.abroad.util.DensityUtil;

/**
 * Clean animation drawn as a ring that sweeps round once over the target and then shrinks away,
 * like CleanMasterAnimOldView (its layout params must be AbsoluteLayout.LayoutParams). The target
 * is hidden meanwhile and shown again before the callback runs.
 */
public class CleanMasterAnimNewView extends View {

    public interface AnimationCallback {
        void onAnimationFinished();
    }

    static final long SWEEP_DURATION = 900L;
    static final long SHRINK_DURATION = 300L;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float sweep;
    private final int size;
    View target;
    AnimationCallback callback;

    public CleanMasterAnimNewView(Context context) {
        this(context, null);
    }

    public CleanMasterAnimNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = DensityUtil.dipToPx(context, 60);
        float stroke = DensityUtil.dipToPx(context, 5);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x5533B5E5);
        sweepPaint.setStyle(Paint.Style.STROKE);
        sweepPaint.setStrokeWidth(stroke);
        sweepPaint.setStrokeCap(Paint.Cap.ROUND);
        sweepPaint.setColor(0xFF33B5E5);
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        canvas.drawArc(bounds, -90, sweep, false, sweepPaint);
    }

    public final void animateFrom(View target, boolean iconMode, int[] location, AnimationCallback callback) {
        if (target == null) {
            return;
        }
        this.target = target;
        this.callback = callback;
        CleanMasterAnimGifView.placeAt(this, iconMode, location);
        target.setVisibility(View.INVISIBLE);
        setScaleX(1f);
        setScaleY(1f);
        setVisibility(View.VISIBLE);
        ValueAnimator sweepAnimator = ValueAnimator.ofFloat(0f, 360f);
        sweepAnimator.setDuration(SWEEP_DURATION);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        sweepAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().scaleX(0f).scaleY(0f).setDuration(SHRINK_DURATION).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate().setListener(null);
                        setVisibility(View.GONE);
                        CleanMasterAnimNewView.this.target.setVisibility(View.VISIBLE);
                        CleanMasterAnimNewView.this.callback.onAnimationFinished();
                    }
                });
            }
        });
        sweepAnimator.start();
    }
}
