/*
 * Binds a list of AppInfo entries to grid cells, loading each launcher's icon and label through
 * the PackageManager. The list is held by reference, so edits to it show after
 * notifyDataSetChanged, and row positions double as item ids.
 */
package com.allerex.quicktouch.abroad.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.AppInfo;

import java.util.ArrayList;

/**
 * Grid of launcher activities for AppLauncherChooseActivity: icon and label of each one, with the
 * "hidden" mark on those whose AppInfo.selected is set.
 */
public class AppLauncherAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AppInfo> apps;
    /**
     * Fetched once in the constructor and reused for every icon and label load in getView.
     */
    private final PackageManager packageManager;

    public AppLauncherAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without attaching to parent because the grid adds the returned view itself.
            // Recycled cells skip this and are rebound below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app_launcher, parent,
                    false);
        }
        AppInfo info = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_launcher_icon)).setImageDrawable(
                info.resolveInfo.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.tv_launcher_label)).setText(
                info.resolveInfo.loadLabel(packageManager));
        // Set in both directions on every bind, so a recycled cell that showed the mark hides it
        // again for an app whose selected is false.
        convertView.findViewById(R.id.tv_launcher_hidden).setVisibility(
                info.selected ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
