/*
 * Animation listener that hides the blue background circle of the CleanMasterAnimOldView it was
 * given when the animation it listens to ends.
 */
package com.allerex.quicktouch.abroad.ui;

import android.view.View;
import android.view.animation.Animation;

final class BlueCircleHideListener implements Animation.AnimationListener {

    final CleanMasterAnimOldView view;

    BlueCircleHideListener(CleanMasterAnimOldView view) {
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
        // Attached to the fan's second spin, so the circle disappears as that spin finishes.
        view.blueCircle.setVisibility(View.GONE);
    }
}
