package com.allerex.quicktouch.abroad.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A newer version offered by the app's server (UpdateHelper.checkUpdate). UpdateDialog shows
 * titles[0] as its title, titles[1] as the subtitle of the download, and the descriptions joined
 * as its text.
 */
public class UpdateInfo {
    public int versionCode;
    public String downloadUrl;
    public List<String> titles = new ArrayList<String>();
    public List<String> descriptions = new ArrayList<String>();
}
