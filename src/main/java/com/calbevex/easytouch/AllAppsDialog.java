/*
 * Shows a dialog that lists launchable apps, grouped by the first letter of their pinyin initials,
 * with a side letter index and a search box; for type 1013 it also offers checkboxes and saves the
 * chosen packages through NotificationAccess. onCreate inflates the views and starts a background
 * thread. That thread builds allItems, the recent or running apps, sectionMap and sectionTitles,
 * fills IconCache, then sends LOAD_FINISHED to handler, which builds the AppListAdapter on the UI
 * thread. The same handler takes further message codes that change the selection, mark a panel or
 * close the dialog. onStart and onStop broadcast to EasyTouchService to hide the floating button
 * and then bring it back while the dialog is up.
 */
package com.calbevex.easytouch;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.adapter.AppListAdapter;
import com.allerex.quicktouch.abroad.adapter.SearchResultAdapter;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.allerex.quicktouch.abroad.data.PraiseManager;
import com.allerex.quicktouch.abroad.util.HanziToPinyin;
import com.allerex.quicktouch.abroad.util.IconCache;
import com.allerex.quicktouch.abroad.util.PinyinLetters;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;
import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.allerex.quicktouch.abroad.ui.HomeKeyDismissDialog;
import com.allerex.quicktouch.abroad.ui.SideCharIndex;
import com.calbevex.easytouch.ui350.GestureSelectActivity350;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements TextWatcher for the search box, OnClickListener for its buttons, and OnScrollListener
 * so the side index follows the list once loading ends. OnItemClickListener is registered on the
 * search result list but its body is empty.
 */
public class AllAppsDialog extends HomeKeyDismissDialog implements TextWatcher,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = AllAppsDialog.class.getSimpleName();
    private final int defaultPanel = -1;
    ListView appList;
    private ListView searchResultList;
    AppListAdapter appAdapter;
    /**
     * Package names chosen in selection mode. The loader thread replaces it with
     * NotificationAccess.getSelectedApps, and select-all replaces it with a fresh list from
     * getSelectedPackages, so code must not keep an old reference to it.
     */
    ArrayList<String> selectedPackages = new ArrayList<String>();
    private Context context;
    private SearchResultAdapter searchAdapter;
    private EditText searchInput;
    private ImageView clearSearchIcon;
    private RelativeLayout progressLayout;
    private RelativeLayout notFoundLayout;
    /**
     * Static, so one flag is shared by every dialog instance and can be read without a dialog
     * reference; ScrollIdleListener sets it while loading.
     */
    public static boolean isScrollIdle = true;
    /**
     * Maps a section letter from sectionLetters to the apps filed under it; "*" holds the recent
     * or running apps. It is filled entirely on the loader thread before LOAD_FINISHED is sent.
     */
    public HashMap<String, ArrayList<AppInfo>> sectionMap = new HashMap<String, ArrayList<AppInfo>>();
    private LinearLayout appListLayout;
    private int dialogType = 0;
    private Button cancelButton;
    private CheckBox selectAllCheckBox;
    private LinearLayout bottomBar;
    private TextView confirmButton;
    private SideCharIndex sideIndex;
    /**
     * The order here fixes the index used in sectionUsed: index 0 "*" is for recent apps, index 1
     * "#" catches labels whose first initial is not A to Z, and the letters follow.
     */
    private String[] sectionLetters = new String[] {"*", "#", "A", "B", "C",
            "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Parallel to sectionLetters, 28 entries; an entry becomes true once any app lands in that
     * section.
     */
    private boolean[] sectionUsed = new boolean[sectionLetters.length];
    /**
     * Holds all 28 letters during grouping so indexOf can map a letter to its sectionUsed index,
     * then is rebuilt to only the used letters.
     */
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private ArrayList<AppInfo> allItems = new ArrayList<AppInfo>();

    private PraiseManager praiseManager;

    /**
     * Stays null for type 1013, so that type never gets a "*" section.
     */
    private ArrayList<AppInfo> recentItems;

    // 0: all apps selected, 1: none selected, 2: some selected
    int selectState;
    /**
     * Set only by the gesture constructor; message 1016 finishes this activity.
     */
    private GestureSelectActivity350 selectActivity;

    /**
     * Every other constructor chains here; dialogType decides titles, which apps are loaded and
     * which panel is reopened on close.
     */
    private AllAppsDialog(Context context, int dialogType) {
        super(context, R.style.AppListDialog);
        this.context = context;
        this.dialogType = dialogType;
    }

    /**
     * The unused byte only gives this constructor a signature distinct from (Context, int). The
     * context must be a GestureSelectActivity350 or the cast throws ClassCastException; the
     * gesture id becomes panelKey as a decimal string.
     */
    private AllAppsDialog(Context context, int gestureId, byte marker) {
        this(context, 1015);
        panelKey = Integer.toString(gestureId);
        selectActivity = (GestureSelectActivity350) context;
    }

    /**
     * Returns at most 8 recently used or running apps as AppInfo entries for the "*" section.
     * Before Lollipop it reads the recent task list; from Lollipop on it reads running process
     * names and treats each as a package name.
     */
    private ArrayList<AppInfo> loadRunningApps(int dialogType) {

        ArrayList<AppInfo> items = new ArrayList<AppInfo>();
        ActivityManager tasksMgr = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        HashMap<String, RunningAppProcessInfo> processMap = new HashMap<String, ActivityManager.RunningAppProcessInfo>();
        for (RunningAppProcessInfo p : tasksMgr.getRunningAppProcesses()) {
            processMap.put(p.processName, p);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            // Up to 12 recent tasks are requested, skipping unavailable ones; the filtering below
            // keeps at most 8 of them.
            List<RecentTaskInfo> recentTasks = tasksMgr.getRecentTasks(12,
                    ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            ArrayList<RecentTaskInfo> filterTaskList = new ArrayList<ActivityManager.RecentTaskInfo>();
            for (RecentTaskInfo rti : recentTasks) {
                Intent intent = rti.baseIntent;
                if (intent == null) {
                    continue;
                }
                // Tasks that SettingsLauncher excludes are dropped, as are tasks without a
                // component and this app's own tasks.
                if (SettingsLauncher.isExcluded(context, intent)) {
                    continue;
                } else {
                    ComponentName comp = intent.getComponent();
                    String packName = comp == null ? null : comp.getPackageName();
                    if (comp != null) {
                        if (packName.equals(context.getApplicationContext()
                                .getPackageName())) {
                            continue;
                        }
                        if (SettingsLauncher.isLaunchable(context, comp)) {
                            // The size check comes before the add, so 8 entries are kept and the
                            // ninth launchable task ends the loop.
                            if (filterTaskList.size() >= 8) {
                                break;
                            }
                            filterTaskList.add(rti);
                        }
                    }
                }
            }

            if (filterTaskList.size() > 0) {

                PackageManager pm = context.getApplicationContext()
                        .getPackageManager();

                for (RecentTaskInfo info : filterTaskList) {
                    if (info != null) {
                        ActivityInfo activityInfo = null;
                        // If the activity no longer exists, the error is logged and that task is
                        // skipped because activityInfo stays null.
                        try {
                            activityInfo = pm
                                    .getActivityInfo(
                                            info.baseIntent.getComponent(), 0);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                            ErrorLogger.log(TAG, e);
                        }
                        if (activityInfo != null) {
                            AppInfo appInfo = new AppInfo();
                            // A ResolveInfo is built by hand so the entry has the same shape as
                            // those from queryIntentActivities; later code reads
                            // resolveInfo.activityInfo.packageName and the icon.
                            ResolveInfo app = new ResolveInfo();
                            app.activityInfo = activityInfo;
                            app.icon = activityInfo.icon;
                            appInfo.resolveInfo = app;
                            appInfo.label = activityInfo.loadLabel(pm)
                                    .toString();
                            appInfo.isRecent = false;
                            // Initials and full pinyin are lower-cased so afterTextChanged can
                            // match them against lower-cased input.
                            appInfo.initials = PinyinLetters.getInitials(HanziToPinyin
                                    .convert(appInfo.label)).toLowerCase();
                            appInfo.fullPinyin = PinyinLetters
                                    .getFullPinyin(HanziToPinyin.convert(appInfo.label))
                                    .toLowerCase();
                            items.add(appInfo);
                        }
                    }
                }

            }
            return items;
        } else {
            ArrayList<Intent> list = new ArrayList<Intent>();
            List<RunningAppProcessInfo> taskList = tasksMgr
                    .getRunningAppProcesses();
            if (taskList != null && taskList.size() > 0) {
                String processName = null;

                for (RunningAppProcessInfo appProcessInfo : taskList) {
                    processName = appProcessInfo.processName;
                    // For type 1013 the listed packages are left out while NotificationAppFilter
                    // reports "com.android.mms" enabled. A comma is appended to the process name
                    // before searching the comma-separated list, e.g. "com.android.dialer" is
                    // looked up as "com.android.dialer,".
                    if (dialogType == 1013) {
                        if ("com.android.contacts,com.android.dialer,com.lewa.PIM,".contains(processName
                                + ",")) {
                            if (NotificationAppFilter.isAppEnabled(
                                    context.getApplicationContext(),
                                    "com.android.mms")) {
                                continue;
                            }
                        }
                    }
                    if (processName.equals(context.getApplicationContext()
                            .getPackageName())) {
                        continue;
                    }
                    // The process name is used as a package name; when no launch intent exists for
                    // it, null comes back and the process is skipped.
                    Intent launchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(processName);
                    if (launchIntent != null) {
                        // At most 8 launch intents are collected; the loop stops at the ninth
                        // match.
                        if (list.size() < 8) {
                            list.add(launchIntent);
                        } else {
                            break;
                        }
                    }
                }
            }
            if (list.size() > 0) {
                for (Intent app : list) {
                    ComponentName componentName = null;
                    // Intents without a component are skipped; if getActivityInfo throws, the
                    // error is logged and that app is left out.
                    if (app != null && (componentName = app.getComponent()) != null) {
                        AppInfo appInfo = new AppInfo();
                        ResolveInfo resolveInfo;
                        try {
                            ActivityInfo activityInfo = context
                                    .getPackageManager().getActivityInfo(
                                            componentName, 0);
                            resolveInfo = new ResolveInfo();
                            resolveInfo.activityInfo = activityInfo;
                            resolveInfo.icon = activityInfo.icon;

                            appInfo.resolveInfo = resolveInfo;
                            appInfo.label = resolveInfo.activityInfo
                                    .loadLabel(context.getPackageManager())
                                    .toString();
                            appInfo.isRecent = false;
                            appInfo.initials = PinyinLetters.getInitials(HanziToPinyin
                                    .convert(appInfo.label)).toLowerCase();
                            appInfo.fullPinyin = PinyinLetters
                                    .getFullPinyin(HanziToPinyin.convert(appInfo.label))
                                    .toLowerCase();
                            items.add(appInfo);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                            ErrorLogger.log(TAG, e);
                        }
                    }
                }
            }
            return items;
        }
    }

    /**
     * Paired with onStart: once the dialog is no longer visible, the floating button is asked to
     * return, with force_show set to 2.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Intent toggleIntent = new Intent();
        toggleIntent.setAction(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON);
        toggleIntent.putExtra("force_show", 2);
        context.sendBroadcast(toggleIntent);

    }

    /**
     * Hides the floating button while the dialog is showing, with the quickhide extra set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent hideFloatIntent = new Intent();
        hideFloatIntent.setAction(EasyTouchService.ACTION_HIDE_FLOAT_BUTTON);
        hideFloatIntent.putExtra("quickhide", true);
        context.sendBroadcast(hideFloatIntent);
    }

    /**
     * Returns to the grouped list view and hides both the search results and the not-found view.
     */
    private void showAppList() {
        searchResultList.setVisibility(View.GONE);
        appListLayout.setVisibility(View.VISIBLE);
        notFoundLayout.setVisibility(View.GONE);
    }

    /**
     * Entry for gesture selection (type 1015). showSoftInput is set before show() because
     * onCreate, which reads it, runs during the first show().
     */
    public static void showAllApps(Context context, int gestureId) {
        AllAppsDialog dialog = new AllAppsDialog(context, gestureId, (byte) 0);
        dialog.showSoftInput = true;
        dialog.show();
    }

    /**
     * Returns the shown dialog so the caller can keep or dismiss it; showKeyboard picks the window
     * setup in onCreate.
     */
    public static AllAppsDialog showAllAppsKeyboard(Context context, int dialogType,
            boolean showKeyboard) {
        AllAppsDialog dialog = new AllAppsDialog(context, dialogType);
        dialog.showSoftInput = showKeyboard;
        dialog.show();
        return dialog;
    }

    /**
     * Type 1010; on cancel or back with the list showing, the favourites panel is reopened.
     */
    private AllAppsDialog(Context context, String panelKey) {
        this(context, 1010);
        this.panelKey = panelKey;
    }

    /**
     * Type 1014; the config and index are used by message 1014 (markPanelShown) and by message
     * 10000.
     */
    private AllAppsDialog(Context context, String panelKey, ItemConfig itemConfig, int index) {
        this(context, 1014);
        this.panelKey = panelKey;
        panelConfig = itemConfig;
        panelIndex = index;
    }

    private String panelKey;
    private ItemConfig panelConfig;

    public static void showWithKey(Context context, String key) {
        AllAppsDialog dialog = new AllAppsDialog(context, key);
        dialog.show();
    }

    public static void showFromPanel(Context context, String key,
            ItemConfig itemConfig, int index) {
        AllAppsDialog dialog = new AllAppsDialog(context, key, itemConfig,
                index);
        dialog.show();
    }

    /**
     * Stays 1 unless set by the panel constructor; message 10000 reads it.
     */
    private int panelIndex = 1;

    /**
     * Sets the item's progress to 100 and stores it under "main_panel_<index>_<id>", e.g. index 2
     * and id 5 give "main_panel_2_5", then broadcasts ACTION_SETTING_ICON_CHANGE. It is
     * synchronized on this dialog.
     */
    private synchronized void markPanelShown(Context context,
            ItemConfig panelItem, int panelIndex) {
        panelItem.progress = 100;
        PreferenceHelper.putInt("main_panel_" + panelIndex + "_" + panelItem.id,
                panelItem.progress);
        Intent intent = new Intent();
        intent.setAction(EasyTouchService.ACTION_SETTING_ICON_CHANGE);
        context.sendBroadcast(intent);
    }

    /**
     * Queries every MAIN/LAUNCHER activity and keeps one entry per package. For type 1013 the
     * listed packages (while "com.android.mms" is enabled) and this app are left out. Labels are
     * trimmed and their pinyin forms computed for search.
     */
    private ArrayList<AppInfo> loadLauncherApps(Context context,
            int dialogType) {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
        int appCount = apps.size();
        for (int i = 0; i < appCount; i++) {
            ResolveInfo app = apps.get(i);
            String packName = app.activityInfo.packageName;
            if (dialogType == 1013) {
                if ("com.android.contacts,com.android.dialer,com.lewa.PIM,".contains(packName + ",")
                        && NotificationAppFilter.isAppEnabled(
                                this.context.getApplicationContext(),
                                "com.android.mms")) {
                    continue;
                }
            }

            if (dialogType == 1013) {

                if (packName.equals(context.getPackageName())) {
                    continue;
                }
            }
            // A package with several launcher activities appears once, as the first activity
            // returned. The linear scan makes this quadratic in the number of apps.
            boolean isExisted = false;
            for (AppInfo info : result) {
                if (info.resolveInfo.activityInfo.packageName.equals(packName)) {
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                AppInfo appInfo = new AppInfo();
                appInfo.resolveInfo = app;

                String appLabel = app.loadLabel(manager).toString().trim();
                appInfo.label = appLabel;
                appInfo.initials = PinyinLetters.getInitials(
                        HanziToPinyin.convert(appLabel)).toLowerCase();
                appInfo.fullPinyin = PinyinLetters.getFullPinyin(
                        HanziToPinyin.convert(appLabel)).toLowerCase();
                result.add(appInfo);
            }
        }
        return result;
    }

    /**
     * Read only in onCreate, so it must be set before the first show().
     */
    public boolean showSoftInput = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.maindialogWindowAnim);

        // Without the soft keyboard the window becomes TYPE_SYSTEM_ALERT, which lets it sit above
        // other apps but needs the overlay permission. With the keyboard it keeps its layout
        // instead of resizing when the keyboard opens.
        if (!showSoftInput) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        setContentView(R.layout.all_apps_view);

        appList = findViewById(R.id.lv_all_apps);
        sideIndex = findViewById(R.id.all_apps_sidebar);
        searchResultList = findViewById(R.id.lv_all_apps_search_result);
        appListLayout = findViewById(R.id.ll_app_list);
        searchInput = findViewById(R.id.ed_all_apps_search_words);
        clearSearchIcon = findViewById(R.id.iv_all_apps_search_del_icon);
        notFoundLayout = findViewById(R.id.ll_app_not_found);

        cancelButton = findViewById(R.id.search_cancel);
        cancelButton.setOnClickListener(this);
        View allTitle;
        // Type 1013 shows the add title and hides the bottom bar while still wiring it and the
        // back button to dismiss; every other type shows the choose title.
        if (dialogType == 1013) {
            allTitle = findViewById(R.id.add_app_title);
            allTitle.setVisibility(View.VISIBLE);
            allTitle = findViewById(R.id.choose_app_title);
            allTitle.setVisibility(View.GONE);
            bottomBar = findViewById(R.id.bottom_bar);
            bottomBar.setVisibility(View.GONE);
            bottomBar.setOnClickListener(this);
            View backBtn = findViewById(R.id.BTN_bottom_back);
            backBtn.setOnClickListener(this);
        } else {
            allTitle = findViewById(R.id.add_app_title);
            allTitle.setVisibility(View.GONE);
            allTitle = findViewById(R.id.choose_app_title);
            allTitle.setVisibility(View.VISIBLE);
        }

        selectAllCheckBox = findViewById(R.id.btn_all_app_select);

        // Kept disabled until LOAD_FINISHED, since its listener needs allItems and appAdapter.
        selectAllCheckBox.setEnabled(false);

        confirmButton = findViewById(R.id.all_app_select_ok);
        confirmButton.setOnClickListener(this);
        selectAllCheckBox.setOnCheckedChangeListener(new SelectAllListener());
        allTitle = findViewById(R.id.all_select_title);
        allTitle.setOnClickListener(this);

        progressLayout = findViewById(R.id.ll_app_load_progress);
        // Used only during loading; at LOAD_FINISHED the dialog itself replaces it as the list's
        // single scroll listener to drive the side index.
        appList.setOnScrollListener(new ScrollIdleListener());
        searchInput.addTextChangedListener(this);
        searchResultList.setOnItemClickListener(this);
        clearSearchIcon.setOnClickListener(this);
        // Above API 15 a callback that refuses to create an action mode keeps the copy and paste
        // bar from appearing in the search box.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            searchInput
                    .setCustomSelectionActionModeCallback(new EmptyActionModeCallback());
        }
        // Load the app list, group it by first letter and fill the icon cache off the UI thread
        new Thread() {
            @Override
            public void run() {
                // The icon cache gets one eighth of the maximum heap in bytes, e.g. a 256 MB heap
                // gives 32 MB.
                int maxSize = (int) Runtime.getRuntime().maxMemory();
                IconCache.init(maxSize / 8);
                PackageManager pm = context.getPackageManager();
                selectedPackages = NotificationAccess.getSelectedApps(context);
                if (allItems == null) {
                    allItems = new ArrayList<AppInfo>();
                }
                // Types other than 1010, 1012, 1013, 1014 and 1015 copy the app list cached by
                // EasyTouchService, and keep the empty list when that cache is null; the listed
                // types query the package manager.
                if (dialogType != 1013 &&
                        dialogType != 1010
                        && dialogType != 1014
                        && dialogType != 1012
                        && dialogType != 1015) {

                    if (EasyTouchService.appInfos != null) {
                        allItems = new ArrayList<AppInfo>(EasyTouchService.appInfos);
                    }
                } else {
                    allItems = loadLauncherApps(context, dialogType);
                }

                // An empty selection gives state 1; one that covers every loaded package gives 0;
                // anything else gives 2. The empty check must come first because allSelected is
                // true for an empty item list.
                if (selectedPackages != null) {
                    if (selectedPackages.size() == 0) {
                        selectState = 1;
                    } else if (allSelected(selectedPackages, allItems)) {
                        selectState = 0;
                    } else {
                        selectState = 2;
                    }
                }
                if (dialogType == 1013) {
                    recentItems = null;
                } else {
                    recentItems = loadRunningApps(dialogType);
                }

                // All 28 letters are added first so contains and indexOf find each letter at its
                // sectionLetters index.
                for (String section : sectionLetters) {

                    sectionTitles.add(section);

                }
                for (AppInfo item : allItems) {

                    // The lookup result only decides whether a second lookup on its initials is
                    // made; neither result feeds the section chosen below.
                    String fullPinyin = PinyinLetters.lookup(context,
                            HanziToPinyin.convert(item.initials));
                    if (PinyinLetters.isIncomplete(fullPinyin)) {
                        PinyinLetters.lookup(context,
                                PinyinLetters.getInitials(fullPinyin));
                    }
                    // The section is the upper-cased first character of the initials with
                    // non-breaking spaces removed, e.g. "wx" gives "W". A null or blank value
                    // gives "", which falls to "#", as does a non-letter such as "3" from "3dm".
                    String newSection = item.initials != null && item.initials.replace("\u00A0", "").length() > 0 ? String
                            .valueOf(
                                    item.initials.replace("\u00A0", "")
                                            .charAt(0)).toUpperCase()
                            : "";
                    if (sectionTitles.contains(newSection)) {
                        int section = sectionTitles.indexOf(newSection);
                        sectionUsed[section] = true;
                    } else {
                        // Index 1 is "#" in sectionLetters.
                        sectionUsed[1] = true;
                        newSection = "#";
                    }
                    ArrayList<AppInfo> sectionItems = sectionMap.get(newSection);
                    if (sectionItems == null) {
                        sectionItems = new ArrayList<AppInfo>();
                        sectionItems.add(item);
                        sectionMap.put(newSection, sectionItems);
                    } else {
                        sectionItems.add(item);
                    }

                    // Icons are cached by package name, so each package's icon is loaded once and
                    // later loads reuse it.
                    if (IconCache.get(
                            item.resolveInfo.activityInfo.packageName) == null) {
                        if (pm == null)
                            pm = context.getPackageManager();
                        Drawable icon = item.resolveInfo.activityInfo
                                .loadIcon(pm);
                        IconCache.put(
                                item.resolveInfo.activityInfo.packageName,
                                icon);
                    }
                }
                // Recent apps go under "*" after the letter loop; index 0 marks that section used.
                if (recentItems != null && recentItems.size() > 0) {
                    sectionMap.put("*", recentItems);
                    sectionUsed[0] = true;
                }

                // Titles are rebuilt in sectionLetters order from the used flags, e.g. only "*",
                // "A" and "W" used gives [*, A, W].
                sectionTitles.clear();
                for (int i = 0; i < sectionUsed.length; i++) {
                    if (sectionUsed[i])
                        sectionTitles.add(sectionLetters[i]);
                }
                // Views are touched only after this hand-off to the UI thread.
                handler.sendEmptyMessage(LOAD_FINISHED);
            }
        }.start();
    }

    /**
     * Built with the constructing thread's Looper, so every message below runs on the UI thread;
     * it receives LOAD_FINISHED from the loader and is passed to both adapters.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LOAD_FINISHED:
                    progressLayout.setVisibility(View.GONE);
                    // For type 1013 the adapter gets the saved selection and state. The checkbox
                    // shows whether every app is selected; a call to setChecked that changes the
                    // box also runs SelectAllListener.
                    if (dialogType == 1013) {
                        appAdapter = new AppListAdapter(sectionMap,
                                sectionTitles, context, dialogType, panelKey,
                                selectedPackages, selectState);
                        if (selectedPackages != null) {
                            if (allSelected(selectedPackages, allItems)) {

                                selectAllCheckBox.setChecked(true);
                            } else
                                selectAllCheckBox.setChecked(false);
                        } else {
                            selectAllCheckBox.setChecked(false);
                        }

                    } else {
                        appAdapter = new AppListAdapter(sectionMap,
                                sectionTitles, context, dialogType, panelKey);
                    }

                    appAdapter.setHandler(handler);
                    appList.setAdapter(appAdapter);
                    // Replaces ScrollIdleListener so scrolling now updates the side index range.
                    appList.setOnScrollListener(AllAppsDialog.this);
                    if (sectionTitles != null) {
                        sideIndex.bindList(appList, sectionTitles);
                    }
                    selectAllCheckBox.setEnabled(true);
                    // Text typed while the list loaded is searched again in the whole list.
                    if (searchInput.length() > 0) {
                        afterTextChanged(searchInput.getText());
                    }
                    break;

                // Broadcasts the finish action, then closes this dialog.
                case 1002:
                    Intent dismiss = new Intent("com.calbevex.easytouch.action.finish");
                    context.sendBroadcast(dismiss);
                    dismiss();
                    break;
                // Same as 1002, and also finishes the gesture activity, which only the gesture
                // constructor sets.
                case 1016:
                    dismiss = new Intent("com.calbevex.easytouch.action.finish");
                    context.sendBroadcast(dismiss);
                    dismiss();
                    selectActivity.finish();
                    break;
                // Marks the panel item shown, then reopens the custom main panel before closing.
                case 1014:
                    markPanelShown(context, panelConfig, panelIndex);

                    Intent intent = new Intent(
                            EasyTouchService.ACTION_OPEN_TOUCH);
                    intent.putExtra("panel_id", R.id.lay_main_custom);
                    context.sendBroadcast(intent);
                    dismiss();
                    break;
                // arg1 of 1 adds the package in obj and any other value removes it; duplicates are
                // never added. The state is recomputed afterwards. selectState is set before
                // setChecked(false), so in the partial case SelectAllListener sees 2 and leaves
                // the remaining choices in place.
                case 1013:
                    if (!userTouched) {
                        userTouched = true;
                    }

                    int mode = msg.arg1;
                    final String packageName = (String) msg.obj;
                    if (mode == 1) {
                        if (!selectedPackages.contains(packageName)) {
                            selectedPackages.add(packageName);
                        }

                    } else {
                        if (selectedPackages.contains(packageName)) {
                            selectedPackages.remove(packageName);
                        }
                    }
                    if (allSelected(selectedPackages, allItems)) {
                        AppListAdapter.selectMode = 0;
                        selectState = 0;
                        selectAllCheckBox.setChecked(true);
                    } else {
                        if (selectedPackages.size() == 0) {
                            AppListAdapter.selectMode = 1;
                            selectState = 1;
                            selectAllCheckBox.setChecked(false);
                        } else {
                            selectState = 2;
                            selectAllCheckBox.setChecked(false);
                            AppListAdapter.selectMode = 2;
                        }
                    }
                    // The adapter is pointed at the current list, because select-all may have
                    // swapped in a new one.
                    appAdapter.selectedPackages = selectedPackages;
                    appAdapter.notifyDataSetChanged();
                    break;
                // panelIndex 0, 1 and 2 each pick a praise key and log a pop_praisebox event when
                // PraiseManager allows it; any other index does nothing.
                case 10000:
                    if (praiseManager == null) {
                        praiseManager = new PraiseManager(context);
                    }
                    if (panelIndex == 0) {

                        if (praiseManager.shouldShow("main_panel_1")) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("type", "mainpanel1");
                            Analytics.onEventWithParams(context, "pop_praisebox", map);
                        }
                    } else if (panelIndex == 1) {

                        if (praiseManager.shouldShow("main_panel_2")) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("type", "mainpanel2");
                            Analytics.onEventWithParams(context, "pop_praisebox", map);
                        }
                    } else if (panelIndex == 2) {

                        if (praiseManager.shouldShow("main_panel_contact")) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("type", "mainpanel_contact");
                            Analytics.onEventWithParams(context, "pop_praisebox", map);
                        }
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Chosen as -1 so it cannot clash with the positive message codes above.
     */
    private static final int LOAD_FINISHED = -1;

    /**
     * True when every item's package is in the list, so an empty item list gives true. For
     * example, with items a, b and c and selection [a, c], b is missing, so the result is false.
     * Each check is a linear search.
     */
    private static boolean allSelected(ArrayList<String> selectedPackages,
            ArrayList<AppInfo> items) {
        boolean selected = true;
        for (AppInfo info : items) {

            if (!selectedPackages.contains(info.resolveInfo.activityInfo.packageName)) {
                selected = false;
                break;
            }
        }
        return selected;
    }

    /**
     * Returns a new list of every loaded package, meaning everything is selected. If nothing is
     * loaded yet, it first copies EasyTouchService.appInfos into allItems, which changes allItems.
     */
    final ArrayList<String> getSelectedPackages() {
        ArrayList<String> packages = new ArrayList<String>();
        packages.clear();
        if (allItems == null) {
            allItems = new ArrayList<AppInfo>();
        }
        if (allItems != null && allItems.size() == 0) {
            if (EasyTouchService.appInfos != null) {
                allItems.addAll(EasyTouchService.appInfos);
            }
        }
        for (AppInfo info : allItems) {
            packages.add(info.resolveInfo.activityInfo.packageName);
        }
        return packages;
    }

    /**
     * Checking selects every package and sets state 0. Unchecking clears the selection only when
     * the state is not 2, so an uncheck caused by deselecting one app keeps the other choices.
     */
    class SelectAllListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            userTouched = true;
            if (isChecked) {
                selectState = 0;
                // The old list is emptied before the field is replaced, so any holder of the old
                // list sees it empty.
                selectedPackages.clear();
                selectedPackages = getSelectedPackages();
                AppListAdapter.setSelectState(selectState);
                appAdapter.notifyDataSetChanged();
            } else {
                if (selectState != 2) {
                    selectState = 1;
                    selectedPackages.clear();
                    AppListAdapter.setSelectState(selectState);
                    appAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set by any selection change; the OK button saves only when it is true, so opening and
     * confirming without changes writes nothing.
     */
    boolean userTouched;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Blank input returns to the grouped list. Otherwise at most 30 matches from allItems are
     * shown, or the not-found view if there are none. Input made entirely of Chinese characters is
     * matched against labels; any other input is reduced to pinyin initials and matched against
     * each app's full pinyin or initials.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String key = s.toString();
        String input = key.trim().toLowerCase();
        ArrayList<AppInfo> searchResult = new ArrayList<AppInfo>();
        searchResult.clear();
        if (!StringUtil.isEmpty(input)) {
            int queryCount = 0;
            // The untrimmed text must consist only of characters in the CJK range, so input mixing
            // Chinese and Latin letters takes the pinyin path.
            boolean isChinese = key.matches("[\\u4E00-\\u9FA5]+");
            for (AppInfo info : allItems) {
                if (queryCount >= 30)
                    break;
                String label = info.label.toString();
                if (isChinese) {
                    if (label.contains(input)) {
                        queryCount++;
                        searchResult.add(info);
                    }
                } else {
                    input = PinyinLetters.getInitials(
                            HanziToPinyin.convert(input)).toLowerCase();
                    if (info.fullPinyin.contains(input)
                            || info.initials.contains(input)) {
                        searchResult.add(info);
                        queryCount++;
                    }
                }
            }

            // A new adapter is built for each change of text; it gets the same handler, dialog
            // type and panel key as the main list.
            if (searchResult.size() > 0) {

                searchAdapter = new SearchResultAdapter(context, searchResult,
                        handler, dialogType, panelKey);
                searchResultList.setAdapter(searchAdapter);
                searchResultList.setVisibility(View.VISIBLE);
                appListLayout.setVisibility(View.GONE);
                notFoundLayout.setVisibility(View.GONE);
            } else {
                notFoundLayout.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
                appListLayout.setVisibility(View.GONE);
            }
        } else {
            showAppList();
        }
    }

    /**
     * Refreshes the adapter each time scrolling stops, and keeps isScrollIdle in step while the
     * list is loading.
     */
    class ScrollIdleListener implements AbsListView.OnScrollListener {

        @Override
        public final void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public final void onScrollStateChanged(AbsListView view,
                int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                isScrollIdle = true;
                AppListAdapter adapter = (AppListAdapter) appList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                isScrollIdle = false;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // setChecked first runs SelectAllListener; the lines after it repeat the same changes
            // and, when unchecking, force state 1, so tapping the title clears even a partial
            // selection.
            case R.id.all_select_title:
                userTouched = true;
                if (!selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(true);
                    selectState = 0;
                    selectedPackages.clear();
                    selectedPackages = getSelectedPackages();
                    AppListAdapter.setSelectState(selectState);
                    appAdapter.notifyDataSetChanged();
                } else {
                    selectAllCheckBox.setChecked(false);
                    selectState = 1;
                    selectedPackages.clear();
                    AppListAdapter.setSelectState(selectState);
                    appAdapter.notifyDataSetChanged();
                }
                break;
            // When the selection changed, it is saved, the filter is refreshed and a broadcast is
            // sent; with no break, control then falls into the dismiss case.
            case R.id.all_app_select_ok:
                if (userTouched) {
                    new NotificationAccess(context);
                    NotificationAccess.saveSelectedApps(context,
                            selectedPackages);
                    NotificationAppFilter.refresh(context);
                    Intent intent = new Intent(
                            "com.allerex.quicktouch.abroad.ACTION_SHOW_APP");
                    context.sendBroadcast(intent);
                }
            case R.id.bottom_bar:
            case R.id.BTN_bottom_back:
                dismiss();
                break;

            // With the list showing, the dialog closes and types 1010 and 1014 reopen their panel;
            // with search results or not-found showing, it returns to the list and clears the
            // query.
            case R.id.search_cancel:
                if (appList.isShown()) {
                    if (dialogType == 1010) {
                        dismiss();
                        Intent intent = new Intent(
                                EasyTouchService.ACTION_OPEN_TOUCH);
                        intent.putExtra("panel_id", R.id.lay_favor);
                        context.sendBroadcast(intent);

                    } else if (dialogType == 1014) {
                        dismiss();
                        Intent intent = new Intent(
                                EasyTouchService.ACTION_OPEN_TOUCH);
                        intent.putExtra("panel_id", R.id.lay_main_custom);
                        context.sendBroadcast(intent);

                    } else {
                        dismiss();
                    }
                } else {

                    showAppList();
                    // Clearing the text also runs afterTextChanged, which sees empty input and
                    // shows the list again.
                    searchInput.setText("");
                }

                break;
            case R.id.iv_all_apps_search_del_icon:
                searchInput.setText("");
                break;
        }
    }

    /**
     * Passes the visible range from the first visible row up to (first + count) so the side index
     * can follow the list.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        sideIndex.updateRange(firstVisibleItem, firstVisibleItem
                + visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    /**
     * With the grouped list showing, types 1010 and 1014 reopen their panel before the default
     * back handling; while searching, back only clears the query and returns to the list.
     */
    @Override
    public void onBackPressed() {
        if (!searchResultList.isShown() && !notFoundLayout.isShown()) {
            if (dialogType == 1010) {
                Intent intent = new Intent(EasyTouchService.ACTION_OPEN_TOUCH);
                intent.putExtra("panel_id", R.id.lay_favor);
                context.sendBroadcast(intent);
            } else if (dialogType == 1014) {
                Intent intent = new Intent(EasyTouchService.ACTION_OPEN_TOUCH);
                intent.putExtra("panel_id", R.id.lay_main_custom);
                context.sendBroadcast(intent);

            }

            super.onBackPressed();
        } else {
            searchInput.setText("");
            showAppList();
        }

    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    /**
     * Returning false from onCreateActionMode cancels the action mode, so the search box shows no
     * text-selection menu.
     */
    class EmptyActionModeCallback implements ActionMode.Callback {
        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

}
