/*
 * Binds EasyTouchMessage entries to notification rows and resolves each message's package through
 * the PackageManager on every bind to get the app's name and icon. The row icon prefers the
 * message's own bitmap, then the app icon, then the system default activity icon. A null list
 * counts as empty.
 */
package com.allerex.quicktouch.abroad.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.util.Date;
import java.util.List;

/**
 * One row per captured notification: its picture (or the app's icon), the app's name, the text
 * and the time. messages is the very list it was given, so changes to that list show after
 * notifyDataSetChanged.
 */
public class NotificationAdapter extends BaseAdapter {
    private static final String TAG = NotificationAdapter.class.getSimpleName();

    /**
     * Public so the list can be replaced; getCount treats null as an empty list.
     */
    public List<EasyTouchMessage> messages;
    private final Context context;
    private final PackageManager packageManager;

    public NotificationAdapter(Context context, List<EasyTouchMessage> messages) {
        this.context = context;
        this.messages = messages;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent,
                    false);
        }
        // A row swiped away earlier may come back shifted; show it in place.
        convertView.setTranslationX(0);
        // Reset together with the translation, so a recycled row that a swipe faded out is fully
        // opaque again.
        convertView.setAlpha(1f);
        EasyTouchMessage message = messages.get(position);
        ImageView iconView = convertView.findViewById(R.id.iv_notification_icon);
        TextView appView = convertView.findViewById(R.id.tv_notification_app);
        TextView textView = convertView.findViewById(R.id.tv_notification_text);
        TextView timeView = convertView.findViewById(R.id.tv_notification_time);

        // Starts as the raw package name, which stays on screen when the package cannot be
        // resolved.
        CharSequence appName = message.packageName;
        Drawable appIcon = null;
        // Any lookup failure, such as a sender that is no longer installed, is logged and leaves
        // the fallbacks in place.
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(message.packageName, 0);
            appName = packageManager.getApplicationLabel(ai);
            appIcon = packageManager.getApplicationIcon(ai);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        if (message.icon != null) {
            iconView.setImageBitmap(message.icon);
        } else if (appIcon != null) {
            iconView.setImageDrawable(appIcon);
        } else {
            iconView.setImageDrawable(packageManager.getDefaultActivityIcon());
        }
        appView.setText(appName);
        textView.setText(message.text);
        // Uses the device's 12- or 24-hour preference. A when of 0 or less leaves the text blank,
        // which also clears the old time from a recycled row.
        timeView.setText(message.when > 0
                ? DateFormat.getTimeFormat(context).format(new Date(message.when)) : "");
        return convertView;
    }
}
