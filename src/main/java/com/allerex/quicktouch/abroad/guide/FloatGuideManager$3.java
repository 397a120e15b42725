package com.allerex.quicktouch.abroad.guide;

import com.allerex.quicktouch.abroad.util.GuideUtils;

public final class FloatGuideManager$3 implements com.allerex.quicktouch.abroad.ui.FloatImageButton.OnHideListener {
    final FloatGuideManager val$guideManager;

    public FloatGuideManager$3(final FloatGuideManager guideManager) {
        this.val$guideManager = guideManager;
    }

    @Override
    public void onHide() {
        GuideUtils.onFloatButtonHide(this.val$guideManager.context);
        this.val$guideManager.showNotification();
    }
}
