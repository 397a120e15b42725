package com.allerex.quicktouch.abroad.guide;

/**
 * Forwards the button's alpha changes to the manager's updateAlpha.
 */
public final class FloatGuideManager$1 implements com.allerex.quicktouch.abroad.ui.FloatImageButton.OnAlphaUpdateListener {
    final FloatGuideManager val$guideManager;

    public FloatGuideManager$1(final FloatGuideManager guideManager) {
        this.val$guideManager = guideManager;
    }

    @Override
    public void onAlphaUpdate() {
        this.val$guideManager.updateAlpha();
    }
}
