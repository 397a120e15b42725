/*
 * Application subclass that works out whether it is running in the main process or in the
 * package's ".service" process by matching its own pid against the running processes. Only the
 * service process initializes ServicePreferences. If the assistive touch is enabled and the guide
 * was shown, onCreate starts EasyTouchService and binds it, with extra conditions on certain ROMs
 * and one device model. The class also owns one OrientationEventListener that stores the latest
 * orientation and passes it to each registered OrientationListener. The static bind and unbind
 * helpers act only outside the service process.
 */
package com.calbevex.easytouch;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.view.OrientationEventListener;

import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.RomUtils;
import com.calbevex.simpletools.common.BaseApplication;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.config.ServicePreferences;
import com.calbevex.simpletools.common.util.AppInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * 整个服务的应用类，对整个应用的生命周期负责
 * 
 */

public class Application extends BaseApplication {

    private static final String TAG = Application.class.getSimpleName();

    /**
     * Assigned in onCreate; getInstance returns null before that runs.
     */
    private static Application instance = null;

    /**
     * 返回该Application类对应的共享实例
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * 初始化应用，按条件启动并绑定EasyTouchService
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code reached later in this method can already use getInstance.
        instance = this;
        // PreferenceHelper receives its storage path here, ahead of the calls further down this
        // method.
        PreferenceHelper.filesPath = getFilesDir().getAbsolutePath();

        String commonProcessName = getApplicationContext().getPackageName();
        // A process whose name matches neither string leaves inServiceProcess at its default of
        // false.
        String serviceProcessName = getApplicationContext().getPackageName() + ".service";
        int myPid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (null != activityManager) {
            // The list can be null, and its entries are checked for null as well.
            List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

            if (null != procInfos) {
                int size = procInfos.size();
                for (int i = 0; i < size; ++i) {
                    RunningAppProcessInfo procInfo = procInfos.get(i);
                    if (null != procInfo) {
                        // Only the entry whose pid is this process's pid decides the flag.
                        if (procInfo.pid == myPid) {
                            if (procInfo.processName.equals(commonProcessName)) {
                                inServiceProcess = false;
                            } else if (procInfo.processName.equals(serviceProcessName)) {
                                inServiceProcess = true;
                            }
                        }
                    }
                }
            }
        }
        // ServicePreferences gets its base path and is initialized only in the service process.
        if (inServiceProcess) {
            ServicePreferences.setBasePath(getApplicationContext().getFilesDir().getAbsolutePath());
            ServicePreferences.init(getApplicationContext());
        }
        QuickSettings.getInstance().isEnabledByDefault();
        if (QuickSettings.getInstance().isAssistantTouchEnabled()) {
            boolean emuiAfter3 = false;
            String emuiVersion = RomUtils.getRomVersion();
            // Versions are compared by their major number: "EmotionUI_3.1" and "EmotionUI_10.0"
            // pass, "EmotionUI_2.3" does not.
            if (!TextUtils.isEmpty(emuiVersion) && emuiVersion.startsWith("EmotionUI_")) {
                String major = emuiVersion.substring("EmotionUI_".length()).split("\\.")[0];
                emuiAfter3 = major.matches("\\d{1,9}") && Integer.parseInt(major) >= 3;
            }
            // On ROMs where the version check above passes, where the version string equals the
            // literal checked here ignoring case, or where isSpecialRom holds, the service starts
            // only if overlay permission is granted and the guide was shown. Everywhere else only
            // the guide condition applies.
            if ((emuiVersion != null && (emuiAfter3 || "EMUI2.3".equalsIgnoreCase(emuiVersion))) || (RomUtils.isSpecialRom())) {
                boolean hasOverlayPermission = RomUtils.hasOverlayPermission(getApplicationContext());
                if (hasOverlayPermission && QuickSettings.getInstance().isGuideShown(Application.this)) {
                    startService(new Intent(getApplicationContext(), EasyTouchService.class));
                    bindEventService(getApplicationContext());
                }
            } else {
                if (QuickSettings.getInstance().isGuideShown(Application.this)) {
                    // For this one brand and model, the exit broadcast is sent first and the start
                    // waits 50 ms; a Handler made in onCreate posts to the main thread.
                    if ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-G9006V".equalsIgnoreCase(Build.MODEL)) {
                        sendBroadcast(new Intent("com.allerex.quicktouch.abroad.EXIT_PROCESS"));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startService(new Intent(getApplicationContext(), EasyTouchService.class));
                                bindEventService(getApplicationContext());
                            }
                        }, 50);
                    } else {
                        startService(new Intent(getApplicationContext(), EasyTouchService.class));
                        bindEventService(getApplicationContext());
                    }
                }
            }
        }

        AppInitializer.init(this);
        com.rey.material.a.a_2.a(this);

    }

    /**
     * Holds -1 until the first orientation event; OrientationEventListener then reports degrees
     * from 0 to 359, or -1 when the orientation is unknown.
     */
    public int orientation = -1;

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    public ArrayList<OrientationListener> listeners = new ArrayList<OrientationListener>();

    public interface OrientationListener {

        void onOrientationChanged(int orientation);
    }

    public void addOrientationListener(OrientationListener l) {
        listeners.add(l);
    }

    /**
     * Disabling keeps the dispatcher, so a later enable reuses the same instance.
     */
    public void disableOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * The dispatcher is created on the first enable and reused afterwards.
     */
    public void enableOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationDispatcher(getApplicationContext());
        }
        orientationListener.enable();
    }

    private OrientationDispatcher orientationListener;

    public final class OrientationDispatcher extends OrientationEventListener {

        public OrientationDispatcher(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // The value is stored before the listeners run, so any of them reading orientation
            // already sees the new value.
            Application.this.orientation = orientation;

            for (OrientationListener l : listeners) {
                l.onOrientationChanged(orientation);
            }
        }

    }

    /**
     * The callbacks are empty because the binding itself is what matters. A bind with
     * BIND_AUTO_CREATE keeps the service alive while bound, and the shared static instance lets
     * unbind release the same connection.
     */
    static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * false until onCreate finds this process under the ".service" name.
     */
    static boolean inServiceProcess = false;

    /**
     * 绑定服务
     * 
     * @param context
     *            Context对象
     */
    public static void bindEventService(Context context) {
        if (!inServiceProcess) { // 当前进程为普通进程
            Intent serviceIntent = new Intent(context, EasyTouchService.class);
            serviceIntent.putExtra("com.allerex.quicktouch.abroad", 0);
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 解除绑定服务
     * 
     * @param context
     *            Context对象
     */
    public static void unbindEventService(Context context) {
        // Must follow a bindEventService call in this process, because the platform throws
        // IllegalArgumentException when unbinding a connection that is not registered.
        if (!inServiceProcess && serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }
}
