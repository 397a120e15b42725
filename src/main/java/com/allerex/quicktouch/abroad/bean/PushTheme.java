package com.allerex.quicktouch.abroad.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One theme of the theme shop, as the server's theme list gives it (one JSON object per theme, keys named as the
 * fields) and as a push message carries it. It travels between screens as the "themeBean" extra.
 */
public class PushTheme implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The theme's key: the folder it unpacks into under DownloadUtils.getThemeDir(). */
    public String id;
    /** The name shown to the user. */
    public String name;
    /** Version of the zip; a higher one on the server than the installed one is an update. */
    public int version;
    /** 1 free, 2 bought, 3 installed, 4 update, 5 in use, 6 downloading, 7 paused. */
    public int status;
    /** The theme's zip. */
    public String downloadUrl;
    public String iconUrl;
    public String panelImageUrl;
    public String backgroundUrl;
    public String searchImageUrl;
    public String author;
    public String authorName;
    public String authorHome;
    /** A push message names the theme by these: the same values as id and (the key the shop matches on) id. */
    public String themeId;
    public String themeName;

    /** The theme described by one object of the theme list (or of a push message's data). */
    public static PushTheme fromJson(JSONObject json) {
        PushTheme theme = new PushTheme();
        theme.id = json.optString("id", "");
        theme.name = json.optString("name", theme.id);
        theme.version = json.optInt("version", 1);
        theme.status = json.optInt("status", 1);
        theme.downloadUrl = json.optString("downloadUrl", "");
        theme.iconUrl = json.optString("iconUrl", "");
        theme.panelImageUrl = json.optString("panelImageUrl", "");
        theme.backgroundUrl = json.optString("backgroundUrl", "");
        theme.searchImageUrl = json.optString("searchImageUrl", "");
        theme.author = json.optString("author", "");
        theme.authorName = json.optString("authorName", "");
        theme.authorHome = json.optString("authorHome", "");
        theme.themeId = theme.id;
        theme.themeName = theme.id;
        return theme;
    }
}
