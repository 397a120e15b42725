/*
 * Shows a flat list of AppInfo search results with no section headers. Every row is delegated to
 * AppListAdapter.bindApp, so taps, check boxes and icon loading behave as in the sectioned list.
 * The results list is held by reference, so a new search shows once that list is refilled and
 * notifyDataSetChanged is called.
 */
package com.allerex.quicktouch.abroad.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allerex.quicktouch.abroad.bean.AppInfo;

import java.util.ArrayList;

/**
 * The flat list of search results in the all-apps dialog. Its rows act on a tap the same way as
 * the app list's rows.
 */
public class SearchResultAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AppInfo> results;
    private final Handler handler;
    private final int dialogType;
    private final String panelKey;

    public SearchResultAdapter(Context context, ArrayList<AppInfo> results, Handler handler,
            int dialogType, String panelKey) {
        this.context = context;
        this.results = results;
        this.handler = handler;
        this.dialogType = dialogType;
        this.panelKey = panelKey;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing this adapter as owner makes a check-box tap refresh the search list rather than
        // the sectioned one.
        return AppListAdapter.bindApp(context, results.get(position), convertView, parent,
                dialogType, panelKey, handler, this);
    }
}
