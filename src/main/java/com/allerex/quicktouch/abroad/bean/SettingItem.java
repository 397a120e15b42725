package com.allerex.quicktouch.abroad.bean;

/**
 * One stored slot of a main-panel page: its position (1 to 8) and the action id stored there.
 */
public class SettingItem {
    public int position;
    public int action;
}
