/*
 * Lists the themes the server offers, each with a status label and icon. onCreate first fills the
 * list from DownloadUtils' cache, then loadThemes fetches the server list on a background thread
 * and posts the result back through the main-thread handler. onResume re-reads the cache so
 * statuses changed in the preview show on return. A tap sends the tapped theme, plus the push
 * extras when the screen was opened from a push, to ThemePreviewActivity.
 */
package com.calbevex.easytouch.ui350;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.util.ImageLoader;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The theme shop: the themes the server offers, each with its status on this device; a tap opens
 * ThemePreviewActivity. Opened from a theme push it passes the push's theme and message id on to the preview.
 */
public class ThemeShopActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = ThemeShopActivity.class.getSimpleName();

    /**
     * Created during construction on the main thread, so runnables posted from the loader thread
     * run there, where the list and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced as a whole, never changed in place. The adapter reads this field directly, so every
     * replacement is followed by notifyDataSetChanged.
     */
    private List<PushTheme> themes = new ArrayList<PushTheme>();
    private ThemeAdapter adapter;
    private TextView emptyText;
    private boolean pushThemeFlag;
    private String pushThemeName;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_shop);
        // These extras are only carried on to the preview, and only when pushtheme_flag is true.
        pushThemeFlag = getIntent().getBooleanExtra("pushtheme_flag", false);
        pushThemeName = getIntent().getStringExtra("pushtheme_name");
        messageId = getIntent().getStringExtra("messageid");
        emptyText = (TextView) findViewById(R.id.tv_theme_shop_empty);
        ListView listView = (ListView) findViewById(R.id.lv_theme_shop);
        adapter = new ThemeAdapter(this);
        listView.setAdapter(adapter);
        // The empty view shows only while the list has no rows, so the loading and failure texts
        // appear only when the cache gave nothing.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
        themes = DownloadUtils.getInstance().getCachedThemes(this);
        adapter.notifyDataSetChanged();
        loadThemes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Statuses change while the preview downloads, installs and applies.
        List<PushTheme> kept = DownloadUtils.getInstance().getCachedThemes(this);
        // An empty cache leaves the current list alone, so a list already loaded from the server
        // is not wiped. onResume also runs right after onCreate, reading the cache a second time.
        if (!kept.isEmpty()) {
            themes = kept;
            adapter.notifyDataSetChanged();
        }
    }

    private void loadThemes() {
        emptyText.setText(R.string.theme_shop_loading);
        final Context context = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks this background thread. On success, the loaded list replaces whatever
                    // is shown, cached rows included.
                    final List<PushTheme> loaded = DownloadUtils.getInstance().loadThemes(context);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            themes = loaded;
                            emptyText.setText(R.string.theme_shop_empty);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (IOException e) {
                    // On an IOException the cached rows stay; the failure text is visible only if
                    // there are none.
                    ErrorLogger.log(TAG, e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            emptyText.setText(R.string.theme_shop_load_failed);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ThemePreviewActivity.class);
        // position indexes the same list the adapter draws from, so the tapped row's theme is the
        // one sent. The push extras go out under the preview's own key names.
        intent.putExtra("themeBean", themes.get(position));
        if (pushThemeFlag) {
            intent.putExtra("pushTheme_flag", true);
            intent.putExtra("pushTheme", pushThemeName);
            intent.putExtra("messageid", messageId);
        }
        startActivity(intent);
    }

    /** The label of a theme status (1 free ... 7 paused). */
    static int statusText(int status) {
        // Status 1 and any unknown value fall to the free label; for example, 5 gives the in-use
        // label, while 0 or 8 give free.
        switch (status) {
        case 2:
            return R.string.activity_theme_market_status_bought;
        case 3:
            return R.string.activity_theme_market_status_Installed;
        case 4:
            return R.string.activity_theme_market_status_update;
        case 5:
            return R.string.activity_theme_market_status_Using;
        case 6:
            return R.string.theme_status_downloading;
        case 7:
            return R.string.theme_status_paused;
        default:
            return R.string.free;
        }
    }

    private class ThemeAdapter extends BaseAdapter {
        private final Context context;
        /**
         * One placeholder covers loading, an empty URL and a failed load. Icons are cached both in
         * memory and on disk.
         */
        private final DisplayImageOptions iconOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.picture_empty96).showImageForEmptyUri(R.drawable.picture_empty96)
                .showImageOnFail(R.drawable.picture_empty96).cacheInMemory(true).cacheOnDisk(true).build();

        ThemeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Object getItem(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one. Name, status and icon are all set on every
            // call, so a reused row keeps nothing of its previous theme.
            View view = convertView != null ? convertView
                    : View.inflate(context, R.layout.item_theme_shop, null);
            PushTheme theme = themes.get(position);
            ((TextView) view.findViewById(R.id.tv_shop_theme_name)).setText(theme.name);
            TextView status = view.findViewById(R.id.tv_shop_theme_status);
            status.setText(statusText(theme.status));
            ImageView icon = view.findViewById(R.id.iv_shop_theme_icon);
            ImageLoader.getLoader(context).displayImage(theme.iconUrl, icon, iconOptions);
            return view;
        }
    }
}
