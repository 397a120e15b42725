package com.allerex.quicktouch.abroad.guide;

public final class FloatGuideManager$2 implements com.allerex.quicktouch.abroad.ui.FloatImageButton.OnTapListener {
    final FloatGuideManager val$guideManager;

    public FloatGuideManager$2(final FloatGuideManager guideManager) {
        this.val$guideManager = guideManager;
    }

    @Override
    public void onTap() {
    }
}
