package com.calbevex.easytouch.ui350;

/**
 * Global flags of the first-run guide (guide.GuideManager sets and clears them).
 * guideEnabled, isGuideShowing and isGuideRunning are one state under three names: the guide is
 * running. While it is false, the guide screens and the guide overlay close themselves.
 * guideSelecting and guideEditing tell that a guide-mode screen (the gesture list, the action
 * picker) is open.
 */
public class EasyTouchSettings {

    public static boolean guideEnabled = false;

    public static boolean isGuideShowing = false;

    public static boolean isGuideRunning = false;

    public static boolean guideSelecting = false;

    public static boolean guideEditing = false;
}
