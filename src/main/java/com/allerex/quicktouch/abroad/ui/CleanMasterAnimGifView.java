package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.util.DensityUtil;

/**
 * Clean animation as a frame-by-frame picture played over the target, like CleanMasterAnimOldView
 * (its layout params must be AbsoluteLayout.LayoutParams). The target is hidden while the frames
 * play, then shown again before the callback runs.
 */
public class CleanMasterAnimGifView extends FrameLayout {

    public interface AnimationCallback {
        void onAnimationFinished();
    }

    /** How long the frames play. */
    static final long DURATION = 1200L;

    private ImageView picture;
    private final Handler handler = new Handler();
    View target;
    AnimationCallback callback;

    public CleanMasterAnimGifView(Context context) {
        this(context, null);
    }

    public CleanMasterAnimGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_clean_anim_gif, this, true);
        picture = findViewById(R.id.iv_clean_gif);
        setVisibility(View.GONE);
    }

    public final void animateFrom(View target, boolean iconMode, int[] location, AnimationCallback callback) {
        if (target == null) {
            return;
        }
        this.target = target;
        this.callback = callback;
        placeAt(this, iconMode, location);
        target.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
        Drawable frames = picture.getDrawable();
        if (frames instanceof AnimationDrawable) {
            ((AnimationDrawable) frames).stop();
            ((AnimationDrawable) frames).start();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Drawable frames = picture.getDrawable();
                if (frames instanceof AnimationDrawable) {
                    ((AnimationDrawable) frames).stop();
                }
                setVisibility(View.GONE);
                CleanMasterAnimGifView.this.target.setVisibility(View.VISIBLE);
                CleanMasterAnimGifView.this.callback.onAnimationFinished();
            }
        }, DURATION);
    }

    /**
     * Same placement as CleanMasterAnimOldView: icon mode is offset from the icon; otherwise the
     * place is moved below the status bar and a 60dp box is kept inside the screen.
     */
    static void placeAt(View view, boolean iconMode, int[] location) {
        if (!(view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)) {
            return;
        }
        Context context = view.getContext();
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if (iconMode) {
            lp.x = location[0] + DensityUtil.dipToPx(context, 10);
            lp.y = location[1] - DensityUtil.dipToPx(context, 6);
        } else {
            int statusBarHeight = 0;
            int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
            }
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int maxHeight = DensityUtil.dipToPx(context, 60);
            int x = Math.max(0, location[0]);
            int y = Math.max(0, location[1] - statusBarHeight);
            if (y + maxHeight > screenHeight - statusBarHeight) {
                y = screenHeight - statusBarHeight - maxHeight;
            }
            if (x + maxHeight > screenWidth) {
                x = screenWidth - maxHeight;
            }
            lp.x = x;
            lp.y = y;
        }
        view.setLayoutParams(lp);
    }
}
