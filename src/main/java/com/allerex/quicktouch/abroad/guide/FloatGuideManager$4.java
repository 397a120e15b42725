package com.allerex.quicktouch.abroad.guide;

public final class FloatGuideManager$4 implements com.allerex.quicktouch.abroad.ui.FloatImageButton.OnLongPressListener {
    final FloatGuideManager val$guideManager;

    public FloatGuideManager$4(final FloatGuideManager guideManager) {
        this.val$guideManager = guideManager;
    }

    @Override
    public void onLongPress() {
    }
}
