package com.allerex.quicktouch.abroad.bean;

/**
 * An activity shortcut put on a panel slot. type 100 is an app activity given by packageName and
 * className.
 */
public class AppShortcutInfo {
    public int position;
    public int type;
    public String packageName;
    public String className;

    public AppShortcutInfo() {
    }
}
