/*
 * Lets the user mark launchable apps as hidden from the app launcher by toggling them in a grid.
 * onCreate loads the installed apps and sorts them by the first character of their labels. It
 * marks as selected each app whose component is in QuickSettings' hidden list and shows the list
 * through AppLauncherAdapter. Each tap adds or removes that component in QuickSettings, flips the
 * item and sets the changed flag. onPause then sends a single ACTION_APP_LAUNCHER_CHANGED
 * broadcast if anything was toggled, so many taps produce one notice.
 */
package com.calbevex.easytouch;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.adapter.AppLauncherAdapter;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.util.InstalledAppsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppLauncherChooseActivity extends BaseActivity {

    private static final String TAG = AppLauncherChooseActivity.class.getSimpleName();

    /**
     * Set by every tap and cleared in onPause once the broadcast is sent.
     */
    boolean changed = false;

    private GridView appGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_launcher_choose);

        appGrid = (GridView) findViewById(R.id.gv_app);

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                changed = true;

                AppInfo appInfo = (AppInfo) adapterView.getItemAtPosition(position);
                // selected mirrors membership in the hidden list, so the branch applies the
                // opposite operation to the stored list.
                if (appInfo.selected) {
                    // 是已选状态，移除
                    QuickSettings.getInstance().removeHiddenAppLauncher(getApplicationContext(),
                            new ComponentName(appInfo.resolveInfo.activityInfo.packageName,
                                    appInfo.resolveInfo.activityInfo.name));

                } else {
                    // 不是已选状态，添加
                    QuickSettings.getInstance().addHiddenAppLauncher(getApplicationContext(),
                            new ComponentName(appInfo.resolveInfo.activityInfo.packageName,
                                    appInfo.resolveInfo.activityInfo.name));
                }

                // The flag is flipped only after the stored list is updated; notifyDataSetChanged
                // then redraws the grid with the new state.
                appInfo.selected = !appInfo.selected;

                ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
            }
        });

        List<ResolveInfo> apps = InstalledAppsLoader.loadApps(getApplicationContext());
        // The order uses only the first character of each label and compares char codes, so case
        // matters: 'B' (66) against 'a' (97) gives -31 and puts uppercase first. Collections.sort
        // is stable, so labels sharing a first character keep their loaded order.
        Collections.sort(apps, new Comparator<ResolveInfo>() {

            // Fetched once when the comparator is created and reused for every comparison.
            PackageManager packageManager = getPackageManager();

            private int compareLabels(ResolveInfo lhs, ResolveInfo rhs) {
                // A label that fails to load or is empty makes charAt throw, so its value stays 0
                // and that app sorts ahead of all others.
                char label1 = 0;
                char label2 = 0;

                try {
                    label1 = lhs.loadLabel(packageManager).charAt(0);
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }

                try {
                    label2 = rhs.loadLabel(packageManager).charAt(0);
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }

                // A difference of two char values always fits in an int, so the subtraction cannot
                // overflow.
                return label1 - label2;
            }

            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                return compareLabels(lhs, rhs);
            }
        });

        List<ComponentName> hiddenComponents = QuickSettings.getInstance().getHiddenAppLaunchers(getApplicationContext());

        ArrayList<AppInfo> viewAppList = new ArrayList<AppInfo>();

        for (ResolveInfo info : apps) {

            String appPackageName = info.activityInfo.packageName;
            String appClassName = info.activityInfo.name;

            AppInfo appInfo = new AppInfo();
            appInfo.resolveInfo = info;
            appInfo.selected = false;

            // A match needs both the package and the class name to be equal; the scan continues
            // after a match, which only sets the flag again.
            for (ComponentName component : hiddenComponents) {
                if (component.getPackageName().equals(appPackageName)
                        && component.getClassName().equals(appClassName)) {
                    appInfo.selected = true;
                }
            }

            viewAppList.add(appInfo);
        }

        AppLauncherAdapter appListAdapter = new AppLauncherAdapter(getApplicationContext(), viewAppList);
        appGrid.setAdapter(appListAdapter);

        // Records that this screen has been opened at least once; the flag is written only on the
        // first visit.
        boolean openedBefore = PreferenceHelper.getBoolean("open_app_launcher_choose_activity", false);
        if (!openedBefore) {
            PreferenceHelper.putBoolean("open_app_launcher_choose_activity", true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Fires at most once per pause, however many toggles came before it.
        if (changed) {
            Intent intent = new Intent(EasyTouchService.ACTION_APP_LAUNCHER_CHANGED);
            sendBroadcast(intent);
            changed = false;
        }
    }
}
