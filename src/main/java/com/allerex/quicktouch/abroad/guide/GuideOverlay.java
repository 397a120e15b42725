/*
 * Draws a hand-and-point hint in a system alert window that lets touches pass through, and fades
 * the point in twice. show inflates a root and a content layout, places them from startX/startY
 * and the anchor's size, adds the window and starts the first fade. When that fade ends,
 * ReplayAndFinishListener sets the window to the same coordinates, fades the point in again for
 * 800 ms, hides it and calls the callback. The window manager, root layout and layout params are
 * static, so the listener and removeOverlay act on the last shown window.
 * EasyTouchSettings.isGuideRunning is checked on entry, before the window is added, and after the
 * first fade; when it is false the overlay is removed.
 */
package com.allerex.quicktouch.abroad.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allerex.quicktouch.abroad.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.calbevex.easytouch.ui350.EasyTouchSettings;
import com.calbevex.simpletools.common.log.ErrorLogger;

@SuppressLint("NewApi")
public class GuideOverlay {
    private static final String TAG = GuideOverlay.class.getSimpleName();
    private static GuideOverlay instance;

    private GuideOverlay() {
    }

    public static GuideOverlay getInstance() {
        if (instance == null) instance = new GuideOverlay();
        return instance;
    }

    /**
     * Static so ReplayAndFinishListener and removeOverlay reach the window that the latest show
     * call created.
     */
    static WindowManager windowManager;
    static RelativeLayout rootLayout;

    public static LayoutParams layoutParams;
    public RelativeLayout contentLayout;
    public ImageView handImage;
    /**
     * Package-private because ReplayAndFinishListener reads it directly.
     */
    ImageView pointImage;

    @SuppressLint({"InflateParams", "NewApi"})
    public final void show(Context context, final View anchor, int startX, int startY,
            final boolean isWrap, int animationPlayTime, final GuideCallback callback) {
        // If the guide has stopped, any overlay still shown is taken down and nothing new is
        // built.
        if (!EasyTouchSettings.isGuideRunning) {
            removeOverlay();
            return;
        }

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The constructor's type and flag are kept, the format is then changed to TRANSLUCENT, and
        // FLAG_NOT_TOUCHABLE is added so touches reach the windows beneath.
        layoutParams = new LayoutParams(LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;
        // Top-left gravity makes layoutParams.x and y offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // isWrap sizes the window to its content; otherwise the window fills the screen and the
        // content is placed inside it.
        if (isWrap) {
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent, the root attributes of each inflated layout are not applied;
        // contentLayout gets its size from params below.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.ll_float, null);
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.rl_float, null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // setX and setY need API 11 or later. The content is offset by a third of the anchor's
        // size: with startX 100 and an anchor 90 wide, x becomes 130.
        if (!isWrap && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            contentLayout.setX(startX + anchor.getWidth() / 3);
            contentLayout.setY(startY + anchor.getHeight() / 3);
        }
        // On API 10 and below, the same offset is made with top-aligned margins.
        if (!isWrap && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = startX + anchor.getWidth() / 3;
            params.topMargin = startY + anchor.getHeight() / 3;
        }
        rootLayout.addView(contentLayout, params);
        layoutParams.x = startX;
        layoutParams.y = startY;

        // Looked up after contentLayout is attached, so these ids can come from either inflated
        // layout.
        handImage = rootLayout.findViewById(R.id.iv_hand);
        pointImage = rootLayout.findViewById(R.id.iv_point);
        pointImage.setVisibility(View.VISIBLE);

        // 实现指导视图的透明度变化
        ObjectAnimator pointImageAlpha = ObjectAnimator.ofFloat(pointImage, "alpha", 0.1f, 1.0f);
        // The point fades from 0.1 to full opacity over animationPlayTime milliseconds.
        pointImageAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
        pointImageAlpha.setDuration(animationPlayTime);
        pointImageAlpha.start();
        pointImageAlpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) { }
            @Override
            public void onAnimationRepeat(Animator arg0) { }
            @Override
            public void onAnimationEnd(Animator arg0) {
                // A wrapped overlay keeps the point shown after the fade; a full-screen one hides
                // it.
                if (isWrap) {
                    pointImage.setVisibility(View.VISIBLE);
                } else {
                    pointImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
        // Then the overlay moves to startX/startY, the point fades in again and callback.onFinish runs.
        pointImageAlpha.addListener(new ReplayAndFinishListener(this, startX, startY, callback));

        // Checked again, so a guide stopped while the views were being built never gets its window
        // added.
        if (EasyTouchSettings.isGuideRunning) {
            rootLayout.setVisibility(View.VISIBLE);
            windowManager.addView(rootLayout, layoutParams);
        }

    }

    /**
     * removeViewImmediate detaches the view at once. Clearing rootLayout makes later calls no-ops,
     * and any failure is logged rather than thrown.
     */
    public final synchronized void removeOverlay() {
        try {
            if (windowManager != null && rootLayout != null) {
                windowManager.removeViewImmediate(rootLayout);
                rootLayout = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Called once, when the second fade of the point ends.
     */
    public interface GuideCallback {
        public void onFinish();
    }

    /**
     * Carries the start coordinates and the callback from show into the second stage.
     */
    public static final class ReplayAndFinishListener implements Animator.AnimatorListener {
        final GuideOverlay guideOverlay;
        final int x;
        final int y;
        final GuideCallback callback;

        public ReplayAndFinishListener(final GuideOverlay guideOverlay, final int x, final int y, final GuideCallback callback) {
            this.guideOverlay = guideOverlay;
            this.x = x;
            this.y = y;
            this.callback = callback;
        }

        public void onAnimationCancel(final Animator animator) {
        }

        public void onAnimationEnd(final Animator animator) {
            // If the guide was stopped during the first fade, the overlay is removed and the
            // callback is never called.
            if (!EasyTouchSettings.isGuideRunning) {
                this.guideOverlay.removeOverlay();
            } else {
                GuideOverlay.layoutParams.x = this.x;
                GuideOverlay.layoutParams.y = this.y;
                // Applies the saved coordinates to the shared window through updateViewLayout.
                GuideOverlay.windowManager.updateViewLayout(GuideOverlay.rootLayout, GuideOverlay.layoutParams);
                this.guideOverlay.pointImage.setVisibility(View.VISIBLE);
                final ObjectAnimator pointFadeIn = ObjectAnimator.ofFloat(this.guideOverlay.pointImage, "alpha", new float[]{0.1f, 1.0f});
                // This fade lasts a fixed 800 ms, whatever animationPlayTime was passed to show.
                pointFadeIn.setDuration(800L);
                pointFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
                pointFadeIn.start();
                pointFadeIn.addListener(new Animator.AnimatorListener() {
                    public void onAnimationCancel(final Animator animator) {
                    }

                    public void onAnimationEnd(final Animator animator) {
                        guideOverlay.pointImage.setVisibility(View.GONE);
                        // callback must be non-null; it runs after the point is hidden.
                        callback.onFinish();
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
}
