package com.allerex.quicktouch.abroad.bean;

/**
 * One slot of a float panel as the service shows it: an action of the catalogue, an app or an
 * activity shortcut.
 */
public class ItemConfig {
    /** The slot's position on its page, 1 to 8. */
    public int id;
    /** 100 once the user has put an app on this slot (pref "main_panel_<page>_<id>"). */
    public int progress;
    /** The action id of the catalogue; 1000 for an app or an activity. */
    public int action;
    /** The app of the slot, or null. */
    public String packageName;
    /** The activity of the slot when one was chosen, or null/empty for the app's launcher. */
    public String className;
    /** The page of the slot (0 is the first). */
    public int page;
    /** The key its app is stored under (QuickSettings favourites keys "favor_<key>"). */
    public String key;

    public ItemConfig() {
    }

    public ItemConfig(String packageName) {
        this.packageName = packageName;
        this.action = ActionItem.ACTION_OPEN_APP;
    }
}
