/*
 * Runs the last stage of the overlay animation once the first fan spin ends: the fan switches to
 * its fast image and spins again while the whole overlay shrinks to nothing. When the shrink ends,
 * the overlay is hidden, the target is shown again and the caller's callback runs.
 */
package com.allerex.quicktouch.abroad.ui;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

final class RotateEndListener implements Animation.AnimationListener {

    final CleanMasterAnimOldView view;

    RotateEndListener(final CleanMasterAnimOldView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.view.fanView.setImageDrawable(this.view.fanDrawable);
        // The second spin turns 160 degrees over 1000 ms, speeding up throughout; when it ends,
        // BlueCircleHideListener hides the blue circle.
        RotateAnimation ra = new RotateAnimation(0, 160,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setRepeatCount(0);
        ra.setDuration(1000);
        ra.setInterpolator(new AccelerateInterpolator());
        ra.setAnimationListener(new BlueCircleHideListener(this.view));
        this.view.fanView.startAnimation(ra);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0f, 1, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setDuration(300);
        // A 700 ms offset plus 300 ms duration ends the shrink at 1000 ms, together with the spin.
        scaleAnimation.setStartOffset(700);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay goes before the target returns, and the callback runs last, once
                // both are settled.
                RotateEndListener.this.view.setVisibility(View.GONE);
                RotateEndListener.this.view.target.setVisibility(View.VISIBLE);
                RotateEndListener.this.view.callback.onAnimationFinished();
            }
        });
        this.view.animContainer.startAnimation(scaleAnimation);
    }
}
