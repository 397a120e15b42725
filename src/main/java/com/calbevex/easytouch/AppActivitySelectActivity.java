/*
 * Shows a grid of the device's launchable activities and, when started with request 1003, saves
 * the tapped one as an app shortcut. onCreate sets the title from the "title" extra, then queries
 * launcher activities on a worker thread. It hands the list to AppListAdapter back on the UI
 * thread and hides the progress view. A tap builds an AppShortcutInfo for the slot given by the
 * "position" extra, saves it through ShortcutSaver, broadcasts ACTION_SHORTCUT_CHANGED and closes
 * the screen.
 */
package com.calbevex.easytouch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.AppShortcutInfo;
import com.allerex.quicktouch.abroad.notification.ShortcutSaver;
import com.calbevex.simpletools.common.BaseActivity;

import java.util.List;

public class AppActivitySelectActivity extends BaseActivity {

    /**
     * Collects the activities that answer a MAIN intent in the LAUNCHER category, which are the
     * entries a home screen lists; onCreate calls this from a worker thread, not the UI thread.
     */
    public static List<ResolveInfo> queryLauncherActivities(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Flags of 0 ask for no extra match filtering or metadata.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Wraps a fixed list of ResolveInfo and reads each row's label and icon through a
     * PackageManager that is fetched on first use.
     */
    public final class AppListAdapter extends BaseAdapter {

        private List<ResolveInfo> items;

        private PackageManager packageManager;

        public AppListAdapter(List<ResolveInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return R.layout.item_app_select;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            // The PackageManager comes from the first parent's context and is cached, so later
            // rows reuse it.
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }

            // A recycled row is reused when the grid offers one; otherwise the item layout is
            // inflated without being attached to the parent.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_app_select, null);
            }

            ImageView iconImageView = view.findViewById(R.id.iv_icon);
            TextView nameTextView = view.findViewById(R.id.tv_name);

            ResolveInfo item = items.get(position);

            // Label and icon are loaded on every bind and are not cached, so scrolling back loads
            // them again.
            nameTextView.setText(item.loadLabel(packageManager));
            iconImageView.setImageDrawable(item.loadIcon(packageManager));

            return view;
        }
    }

    /**
     * Stays hidden behind the progress view until the app list has been loaded.
     */
    private GridView appGrid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_select);

        appGrid = (GridView) findViewById(R.id.gv_app);

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A missing extra gives -1, so the tap is ignored just as it is for any request
                // other than 1003.
                final int request = getIntent().getIntExtra("request", -1);

                if (request != 1003) {
                    return;
                }

                final ResolveInfo resolveInfo = (ResolveInfo) adapterView.getItemAtPosition(position);
                Intent intent = getIntent();

                AppShortcutInfo shortcutInfo = new AppShortcutInfo();
                // The slot index the shortcut fills; it is 0 when the caller passed no "position"
                // extra.
                shortcutInfo.position = intent.getIntExtra("position", 0);
                shortcutInfo.type = 100;
                shortcutInfo.packageName = resolveInfo.activityInfo.packageName;
                shortcutInfo.className = resolveInfo.activityInfo.name;

                // The shortcut is stored first, and only then does the broadcast tell other
                // components that the shortcuts changed.
                ShortcutSaver.saveShortcut(getApplicationContext(), shortcutInfo);

                Intent broadcastIntent = new Intent(ShortcutSaver.ACTION_SHORTCUT_CHANGED);
                sendBroadcast(broadcastIntent);

                // One pick ends the screen and returns to the caller.
                finish();
            }
        });

        String title = getIntent().getStringExtra("title");
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(title);

        // Running the query here lets onCreate return while the progress view stays visible.
        Thread thread = new Thread() {

            @Override
            public void run() {
                List<ResolveInfo> apps = queryLauncherActivities(getApplicationContext());
                // Views may only be changed on the UI thread, so the result is posted back there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The progress view is removed and the grid is shown before it gets its
                        // adapter.
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        appGrid.setVisibility(View.VISIBLE);
                        appGrid.setAdapter(new AppListAdapter(apps));
                    }
                });
            }
        };
        thread.start();
    }
}
