/*
 * Plays a short swap animation over a target view: the target shrinks out, this overlay moves to
 * the target's spot and grows in, the fan spins twice while a blue circle fades in behind it, and
 * then the overlay shrinks away and the target returns. animateFrom starts the chain and stores
 * the target, mode, position and callback in fields. ShrinkEndListener, RotateEndListener and
 * BlueCircleHideListener each continue the chain from an animation's end and read those fields.
 * The overlay must sit in an AbsoluteLayout, since its layout params are cast to that type.
 */
package com.allerex.quicktouch.abroad.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.util.DensityUtil;

public class CleanMasterAnimOldView extends FrameLayout {

    /**
     * Holds every image layer and is the piece that grows in and shrinks out, so all layers scale
     * together.
     */
    FrameLayout animContainer;

    FrameLayout fanContainer;

    private ImageView bigCircle;

    ImageView fanView;
    /**
     * Fast fan image, loaded once and swapped into fanView when the second spin starts; each run
     * resets fanView to the slow image.
     */
    Drawable fanDrawable;
    private ImageView littleCircle;

    // 蓝色背景圆圈
    ImageView blueCircle;

    /**
     * View being covered; hidden while the overlay plays and shown again when the final shrink
     * ends.
     */
    View target;

    /**
     * Invoked without a null check at the end, so it must be non-null.
     */
    AnimationCallback callback;

    private Handler handler = new Handler();

    /**
     * Chooses how location becomes a position: an offset from an icon, or a clamp that keeps the
     * overlay on screen.
     */
    boolean iconMode = false;
    int[] location; // 图标模式这个数组存储的是icon的位置，取10，6
    // 状态栏高度与屏幕尺寸，用于限制动画位置，防止超出状态栏和屏幕
    int statusBarHeight;
    int screenWidth;
    int screenHeight;

    public CleanMasterAnimOldView(Context context) {
        super(context);
        initViews();
    }

    public CleanMasterAnimOldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CleanMasterAnimOldView(Context context, AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public CleanMasterAnimOldView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Status bar height comes from the system dimension resource and screen size from display
        // metrics; both are read once, at construction, and used to clamp the position.
        int resourceId = Resources.getSystem().getIdentifier(
                "status_bar_height", "dimen", "android");
        statusBarHeight = Resources.getSystem()
                .getDimensionPixelSize(resourceId);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        animContainer = new FrameLayout(getContext());
        fanContainer = new FrameLayout(getContext());

        bigCircle = new ImageView(getContext());
        bigCircle.setImageResource(R.drawable.image_circle_big);

        fanView = new ImageView(getContext());
        fanDrawable = getContext().getResources().getDrawable(
                R.drawable.image_fan_quick);
        fanView.setImageResource(R.drawable.image_fan_slow);

        littleCircle = new ImageView(getContext());
        littleCircle.setImageResource(R.drawable.image_circle_little);

        blueCircle = new ImageView(getContext());
        blueCircle.setImageResource(R.drawable.image_blue_circle);

        fanContainer.addView(bigCircle);
        fanContainer.addView(fanView);

        // Later children draw on top, so the blue circle is the bottom layer and the little circle
        // the top one.
        animContainer.addView(blueCircle);
        animContainer.addView(fanContainer);
        animContainer.addView(littleCircle);

        addView(animContainer);

        blueCircle.setVisibility(View.GONE);
    }

    /**
     * 开始执行动画，整个View放大到原来的5倍，然后执行扇叶动画，再缩小，透出原有浮窗
     */
    public final void animateFrom(View target, boolean iconMode, int[] location,
                                  AnimationCallback callback) {
        // With no target nothing starts and the callback is never called.
        if (target == null) {
            return;
        }
        this.target = target;
        this.callback = callback;
        this.iconMode = iconMode;
        this.location = location;

        this.blueCircle.setVisibility(View.GONE);

        // First step: the target, or only its icon child in icon mode, shrinks to 20% about its
        // centre over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.2f, 1, 0.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setDuration(200);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 开始显示动画层
                CleanMasterAnimOldView.this.target.setVisibility(View.INVISIBLE);
                CleanMasterAnimOldView.this.setVisibility(View.VISIBLE);
                CleanMasterAnimOldView.this.fanView
                        .setImageResource(R.drawable.image_fan_slow);

                // Requires the overlay's parent to be an AbsoluteLayout; the position is written
                // there as absolute x and y.
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) CleanMasterAnimOldView.this.getLayoutParams();
                if (CleanMasterAnimOldView.this.iconMode) {
                    // In icon mode the overlay sits 10 dp right of and 6 dp above location, with
                    // no clamping.
                    lp.x = CleanMasterAnimOldView.this.location[0]
                            + DensityUtil.dipToPx(getContext(), 10);
                    lp.y = CleanMasterAnimOldView.this.location[1]
                            - DensityUtil.dipToPx(getContext(), 6);
                } else {
                    // Otherwise location moves up by the status bar height and is clamped so a 60
                    // dp square stays on screen. For example, with screen height 1920, status bar
                    // 72, 60 dp as 180 px and location[1] 1900, y is 1828, and since 1828 + 180
                    // exceeds 1848 it becomes 1668.
                    int y = CleanMasterAnimOldView.this.location[1] - statusBarHeight;
                    int x = CleanMasterAnimOldView.this.location[0];

                    int maxHeight = DensityUtil.dipToPx(getContext(), 60);
                    if (y < 0) {
                        y = 0;
                    }
                    if (x < 0) {
                        x = 0;
                    }

                    if (y + maxHeight > (screenHeight - statusBarHeight)) {
                        y = (screenHeight - statusBarHeight - maxHeight);
                    }
                    if (x + maxHeight > screenWidth) {
                        x = screenWidth - maxHeight;
                    }

                    lp.x = x;
                    lp.y = y;
                }
                CleanMasterAnimOldView.this.setLayoutParams(lp);

                final CleanMasterAnimOldView view = CleanMasterAnimOldView.this;

                // Second step: the content grows from 20% to full size over 200 ms at the new
                // spot, then ShrinkEndListener takes over.
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1f,
                        0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setRepeatCount(0);
                scaleAnimation.setDuration(200);
                scaleAnimation
                        .setAnimationListener(new ShrinkEndListener(view));
                view.animContainer.startAnimation(scaleAnimation);

            }
        });

        // In icon mode the target must hold a child with the icon id, since the lookup result is
        // used without a null check.
        if (iconMode) {
            View icon = this.target.findViewById(R.id.icon);
            icon.startAnimation(scaleAnimation);
        } else {
            this.target.startAnimation(scaleAnimation);
        }
    }

    public interface AnimationCallback {

        void onAnimationFinished();
    }
}
