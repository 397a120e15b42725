package com.calbevex.simpletools.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A BaseAdapter over an ArrayList. A subclass answers getItemId with the layout id of the row at
 * that position: getView inflates that layout when there is no view to reuse, and then lets
 * getItemView bind it.
 */
public abstract class SimpleListAdapter<T> extends BaseAdapter {

    protected final ArrayList<T> list;

    public SimpleListAdapter(ArrayList<T> list) {
        this.list = list != null ? list : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate((int) getItemId(position), parent, false);
        }
        return getItemView(position, convertView, parent);
    }

    /** Binds the row at position into convertView (never null here) and returns it. */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);
}
