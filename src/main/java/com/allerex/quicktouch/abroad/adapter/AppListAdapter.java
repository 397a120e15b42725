/*
 * Flattens a map of section titles to app lists into one row list that interleaves String header
 * rows and AppInfo rows, and records where each header sits so the fast-scroll index can jump to
 * it. App rows are bound by the static bindApp, which SearchResultAdapter also uses. A tap either
 * toggles the check state through the dialog's Handler or hands the app to pick. Check state lives
 * in the static selectMode and in the selectedPackages of the adapter built last (current), so
 * building a new adapter changes what isChecked reports for every list.
 */
package com.allerex.quicktouch.abroad.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.IconCache;
import com.calbevex.easytouch.AllAppsDialog;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The all-apps list: a header row per section title, in sectionTitles order ("*" recent apps,
 * "#", then A-Z), followed by the apps of that section. Type 1013 shows a check box per app and a
 * tap sends message 1013 to the dialog (arg1 1 adds, 0 removes, obj the package); every other
 * type acts on the pick (see pick) and tells the dialog through its handler.
 */
public class AppListAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = AppListAdapter.class.getSimpleName();

    /** 0 every app selected, 1 none, 2 those in selectedPackages (type 1013). */
    public static int selectMode = 1;

    /** The adapter the all-apps dialog shows now; search rows read its selection. */
    static AppListAdapter current;

    /**
     * Read in mode 2. Only the seven-argument constructor sets it; with the five-argument one it
     * stays null and isChecked reports false in mode 2.
     */
    public ArrayList<String> selectedPackages;

    private final Context context;
    private final int dialogType;
    private final String panelKey;
    private final ArrayList<String> sectionTitles;
    /** Header titles (String) and apps (AppInfo), in display order. */
    private final ArrayList<Object> rows = new ArrayList<Object>();
    /**
     * sectionStarts[i] is the row index of header i. The values ascend because headers are
     * appended in title order, which getSectionForPosition relies on.
     */
    private final int[] sectionStarts;
    /**
     * Null until setHandler is called. Every tap path in bindApp and pick sends through it, so it
     * must be set before rows can be tapped.
     */
    private Handler handler;

    public AppListAdapter(HashMap<String, ArrayList<AppInfo>> sectionMap,
            ArrayList<String> sectionTitles, Context context, int dialogType, String panelKey) {
        this.context = context;
        this.dialogType = dialogType;
        this.panelKey = panelKey;
        this.sectionTitles = sectionTitles;
        sectionStarts = new int[sectionTitles.size()];
        // Example: titles [*, A, B] with 2 recent apps, 3 A apps and 1 B app give rows [*, r1, r2,
        // A, a1, a2, a3, B, b1] and starts [0, 3, 7]. A title with no list in the map still gets
        // its header, with no apps after it.
        for (int i = 0; i < sectionTitles.size(); i++) {
            String title = sectionTitles.get(i);
            sectionStarts[i] = rows.size();
            rows.add(title);
            ArrayList<AppInfo> items = sectionMap.get(title);
            if (items != null) {
                rows.addAll(items);
            }
        }
        // Makes this adapter the one isChecked reads. The last adapter constructed wins.
        current = this;
    }

    public AppListAdapter(HashMap<String, ArrayList<AppInfo>> sectionMap,
            ArrayList<String> sectionTitles, Context context, int dialogType, String panelKey,
            ArrayList<String> selectedPackages, int selectState) {
        this(sectionMap, sectionTitles, context, dialogType, panelKey);
        this.selectedPackages = selectedPackages;
        // Writes the shared static mode, which changes the check state shown by every adapter and
        // every search row.
        selectMode = selectState;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public static void setSelectState(int state) {
        selectMode = state;
    }

    /** Whether the app shows as chosen in the type 1013 list. */
    public static boolean isChecked(String packageName) {
        // Modes 0 and 1 ignore the package entirely. Any other value falls through to a lookup in
        // current's selectedPackages.
        if (selectMode == 0) {
            return true;
        }
        if (selectMode == 1) {
            return false;
        }
        return current != null && current.selectedPackages != null
                && current.selectedPackages.contains(packageName);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts, headers and apps, so the list recycles each kind only into its own kind
        // of convertView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected; only app rows respond.
        return getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof String) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_all_apps_section,
                        parent, false);
            }
            // The "*" section shows the localized recent-apps label instead of its raw title.
            String title = (String) row;
            ((TextView) convertView.findViewById(R.id.tv_section_title)).setText(
                    "*".equals(title) ? context.getString(R.string.all_apps_recent) : title);
            return convertView;
        }
        // Passing this adapter as owner lets a check-box tap refresh this list.
        return bindApp(context, (AppInfo) row, convertView, parent, dialogType, panelKey, handler,
                this);
    }

    /** Fills an app row (shared with SearchResultAdapter) and makes a tap act on the pick. */
    static View bindApp(final Context context, final AppInfo info, View view, ViewGroup parent,
            final int dialogType, final String panelKey, final Handler handler,
            final BaseAdapter owner) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_all_apps_app, parent, false);
        }
        ImageView iconView = view.findViewById(R.id.iv_app_row_icon);
        TextView labelView = view.findViewById(R.id.tv_app_row_label);
        CheckBox checkBox = view.findViewById(R.id.cb_app_row_select);
        // The package keys the check state, the icon cache and the message sent on a tap.
        final String pkg = info.resolveInfo.activityInfo.packageName;
        labelView.setText(info.label);
        iconView.setImageDrawable(iconOf(context, info));
        // Check state is read again on every bind, so a recycled row never keeps the tick of the
        // app it showed before.
        if (dialogType == 1013) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(isChecked(pkg));
        } else {
            checkBox.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogType == 1013) {
                    // arg1 is the new state. It is 0 when the app is checked now, so the tap
                    // removes it, and 1 when it is not. obj carries the package.
                    handler.sendMessage(handler.obtainMessage(1013, isChecked(pkg) ? 0 : 1, 0, pkg));
                    // Queued on the same Handler after the message, so the dialog handles the
                    // selection change before the refresh redraws the check boxes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            owner.notifyDataSetChanged();
                        }
                    });
                } else {
                    pick(context, handler, dialogType, panelKey, info);
                }
            }
        });
        return view;
    }

    /**
     * The icon from IconCache; a missing one is loaded and cached only while the list is idle,
     * a scrolling list shows the default icon until it stops.
     */
    static Drawable iconOf(Context context, AppInfo info) {
        String pkg = info.resolveInfo.activityInfo.packageName;
        // The cache is keyed by package, so every activity of one package shares the first icon
        // cached for it.
        Drawable icon = IconCache.get(pkg);
        if (icon == null) {
            if (AllAppsDialog.isScrollIdle) {
                icon = info.resolveInfo.activityInfo.loadIcon(context.getPackageManager());
                IconCache.put(pkg, icon);
            } else {
                // The default icon is not cached, so a later bind after scrolling stops still
                // loads and caches the real icon.
                icon = context.getPackageManager().getDefaultActivityIcon();
            }
        }
        return icon;
    }

    /**
     * What a pick does for each dialog type:
     * 1015 (gesture) saves "open this app" (action 1000) for the gesture panelKey, then 1016;
     * 1010 (favourites) stores the app under panelKey and reopens the favourites panel, then 1002;
     * 1014 (a main-panel slot) stores the app under panelKey, then 10000 (praise) and 1014;
     * any other type launches the app, then 1002.
     */
    static void pick(Context context, Handler handler, int dialogType, String panelKey,
            AppInfo info) {
        String pkg = info.resolveInfo.activityInfo.packageName;
        String cls = info.resolveInfo.activityInfo.name;
        switch (dialogType) {
            case 1015:
                ActionItem action = new ActionItem();
                // For this type panelKey must hold the gesture number as decimal digits; any other
                // text makes parseInt throw NumberFormatException.
                action.type = Integer.parseInt(panelKey);
                action.actionId = ActionItem.ACTION_OPEN_APP;
                action.packageName = pkg;
                QuickSettings.saveClickAction(action);
                PreferenceHelper.putBoolean("action_open_app", true);
                handler.sendEmptyMessage(1016);
                break;
            case 1010:
                QuickSettings.saveFavoriteAction(context, panelKey, pkg, cls);
                Intent open = new Intent(EasyTouchService.ACTION_OPEN_TOUCH);
                open.putExtra("panel_id", R.id.lay_favor);
                context.sendBroadcast(open);
                handler.sendEmptyMessage(1002);
                break;
            case 1014:
                QuickSettings.saveFavoriteAction(context, panelKey, pkg, cls);
                // 10000 is queued before 1014, so the dialog handles them in that order.
                handler.sendEmptyMessage(10000);
                handler.sendEmptyMessage(1014);
                break;
            default:
                // A launch failure, such as a component that no longer exists, is only logged. The
                // dialog is still sent 1002 below.
                try {
                    Intent launch = new Intent(Intent.ACTION_MAIN);
                    launch.addCategory(Intent.CATEGORY_LAUNCHER);
                    launch.setComponent(new ComponentName(pkg, cls));
                    // NEW_TASK lets the launch start from a context that is not an activity.
                    // RESET_TASK_IF_NEEDED makes an already running task of the app come forward
                    // the way a launcher tap would.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(launch);
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }
                handler.sendEmptyMessage(1002);
                break;
        }
    }

    @Override
    public Object[] getSections() {
        return sectionTitles.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections there is no start to return, so row 0 is used.
        if (sectionStarts.length == 0) {
            return 0;
        }
        // Clamps out-of-range requests: with 3 sections, index 5 goes to section 2 and -1 goes to
        // section 0.
        sectionIndex = Math.max(0, Math.min(sectionIndex, sectionStarts.length - 1));
        return sectionStarts[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Keeps the last section whose start is at or before position. With starts [0, 3, 7],
        // position 5 gives section 1 and position 7 gives section 2.
        int section = 0;
        for (int i = 0; i < sectionStarts.length; i++) {
            if (sectionStarts[i] <= position) {
                section = i;
            }
        }
        return section;
    }
}
