package com.allerex.quicktouch.abroad.bean;

import android.content.pm.ResolveInfo;

/**
 * One launcher app as the app lists show it. initials and fullPinyin are the lower-case search
 * keys made from the label ("wx" and "weixin" for a Chinese label, the label itself for a Latin
 * one). selected marks a hidden launcher in AppLauncherChooseActivity.
 */
public class AppInfo {
    public ResolveInfo resolveInfo;
    public String label;
    public boolean isRecent;
    public String initials;
    public String fullPinyin;
    public boolean selected;

    public AppInfo() {
    }
}
