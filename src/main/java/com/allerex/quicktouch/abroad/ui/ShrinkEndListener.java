/*
 * Starts the middle stage once the overlay has grown to full size: the fan makes its first spin
 * and the blue background circle fades in behind it. RotateEndListener picks up when the spin
 * ends.
 */
package com.allerex.quicktouch.abroad.ui;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

final class ShrinkEndListener implements Animation.AnimationListener {

    final CleanMasterAnimOldView view;

    ShrinkEndListener(CleanMasterAnimOldView view) {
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
        // Turns 126 degrees over 700 ms with a mild ease-in, while the fan still shows the slow
        // image set in animateFrom.
        RotateAnimation ra = new RotateAnimation(0, 126,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setRepeatCount(0);
        ra.setDuration(700);
        ra.setInterpolator(new AccelerateInterpolator(0.7f));
        ra.setAnimationListener(new RotateEndListener(view));
        view.fanView.startAnimation(ra);

        this.view.blueCircle.setVisibility(View.VISIBLE);
        AlphaAnimation aa = new AlphaAnimation(0, 1);
        aa.setDuration(500);
        aa.setRepeatCount(0);
        // The fade starts 200 ms in and lasts 500 ms, so it completes at 700 ms, just as the spin
        // ends.
        aa.setStartOffset(200);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        this.view.blueCircle.startAnimation(aa);
    }

}
