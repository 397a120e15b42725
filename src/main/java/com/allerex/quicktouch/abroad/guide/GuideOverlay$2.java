package com.allerex.quicktouch.abroad.guide;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.calbevex.easytouch.ui350.EasyTouchSettings;

/**
 * Runs when an earlier animation ends. It moves the overlay to the stored x/y, fades the point in
 * over 800 ms, then hides it and calls onFinish.
 */
public final class GuideOverlay$2 implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final GuideOverlay val$guideOverlay;
    final int val$x;
    final int val$y;
    final GuideOverlay.GuideCallback val$callback;

    public GuideOverlay$2(final GuideOverlay guideOverlay, final int n, final int n2, final GuideOverlay.GuideCallback callback) {
        this.val$guideOverlay = guideOverlay;
        this.val$x = n;
        this.val$y = n2;
        this.val$callback = callback;
    }

    public void onAnimationCancel(final Animator animator) {
    }

    public void onAnimationEnd(final Animator animator) {
        // If the guide stopped in the meantime, the overlay is removed and the callback never
        // fires.
        if (!EasyTouchSettings.isGuideRunning) {
            this.val$guideOverlay.removeOverlay();
        } else {
            // Uses the static params, window manager and root set by show. They must still be
            // non-null, so removeOverlay must not have run since.
            GuideOverlay.layoutParams.x = this.val$x;
            GuideOverlay.layoutParams.y = this.val$y;
            GuideOverlay.windowManager.updateViewLayout(GuideOverlay.rootLayout, GuideOverlay.layoutParams);
            this.val$guideOverlay.pointImage.setVisibility(View.VISIBLE);
            final ObjectAnimator ofFloat = ObjectAnimator.ofFloat(this.val$guideOverlay.pointImage, "alpha", new float[]{0.1f, 1.0f});
            ofFloat.setDuration(800L);
            ofFloat.setInterpolator(new AccelerateDecelerateInterpolator());
            ofFloat.start();
            ofFloat.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                public void onAnimationCancel(final Animator animator) {
                }

                public void onAnimationEnd(final Animator animator) {
                    GuideOverlay$2.this.val$guideOverlay.pointImage.setVisibility(View.GONE);
                    // callback must be non-null. onFinish runs only after the second fade
                    // completes.
                    GuideOverlay$2.this.val$callback.onFinish();
                }

                public void onAnimationRepeat(final Animator animator) {
                }

                public void onAnimationStart(final Animator animator) {
                }
            });
        }
    }

    public void onAnimationRepeat(final Animator animator) {
    }

    public void onAnimationStart(final Animator animator) {
    }
}
