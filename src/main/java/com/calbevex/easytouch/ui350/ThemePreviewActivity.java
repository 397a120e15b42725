/*
 * Shows a preview of one theme passed in the launching intent and drives a single action button
 * whose label and click behaviour follow the theme's integer status. The status values the code
 * handles are: 1 free, 2 bought, 3 installed, 4 update, 5 in use, 6 downloading and 7 partial
 * download. A click starts DownloadService with three prepared broadcast intents (success,
 * progress and failure), and the registered receiver reacts to each of them. A success broadcast
 * leads to installTheme, which installs on a worker thread and then sets status 3. Applying an
 * installed theme goes through applyTheme and the Handler, which sets status 5. The receiver is
 * registered in onCreate and unregistered in onDestroy, and theme.status is the state that all
 * callbacks read and write.
 */
package com.calbevex.easytouch.ui350;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.EventAgent;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.manager.PraiseBoxManager;
import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.allerex.quicktouch.abroad.util.ImageLoader;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.allerex.quicktouch.abroad.util.ScreenshotPaths;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;
import com.allerex.quicktouch.abroad.util.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calbevex.common.download.DownloadRegistry;
import com.calbevex.common.download.DownloadService;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

@SuppressLint("NewApi")
public class ThemePreviewActivity extends BaseActivity implements
		OnClickListener {

	static final String TAG = ThemePreviewActivity.class.getSimpleName();
	Context context;
	/**
	 * The previewed theme. Its status field is changed in place by clicks, broadcasts and install
	 * callbacks, and updateButtonState reads it to draw the button.
	 */
	PushTheme theme;
	private Intent downloadIntent;
	private ProgressDialog progressDialog;

	private ImageView closeButton;
	private ImageView panelBackground;
	NestedScrollView scrollView;
	RelativeLayout searchLayout;
	ImageView panelImage;
	ImageView searchImage;
	ProgressBar coverProgressBar;
	private ProgressBar searchCoverProgressBar;
	ImageView iconImage;
	private TextView themeNameText;
	private TextView authorNameText;
	private TextView authorHomeText;
	private TextView downloadButton;
	private ProgressBar themeProgressBar;
	private RelativeLayout bottomLayout;
	/**
	 * Percent of a partial download, from 0 to 100. It is computed in updateButtonState from the
	 * .tmp file size and is only displayed while status is 7.
	 */
	private int downloadProgress;
	private ImageView continueImage;
	private DownloadUtils themeHelper;
	/**
	 * These three fields are read from the launching intent. Together they decide whether
	 * startThemeDownload reports a download for a push message: the flag must be set and pushTheme
	 * must equal the theme id.
	 */
	private boolean pushThemeFlag;
	private String pushTheme;
	private String messageId;

	/**
	 * Runs on the main thread. It handles only MSG_THEME_APPLIED, whose obj is the applied theme
	 * name and which is sent after applyTheme is called in onClick.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadUtils.MSG_THEME_APPLIED:
				final String themeName = (String) msg.obj;
				// Status 5 means in use, so the button repaints as disabled.
				theme.status = 5;
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateButtonState(false);
						// When the touch service is enabled, the change is broadcast to it.
						// Otherwise the current theme is stored directly through DownloadUtils,
						// because no service is running to pick up the broadcast.
						if (QuickSettings.isAssistantTouchEnabled()) {
							Intent intent = new Intent();
							intent.setAction(EasyTouchService.ACTION_THEME_CHANGED);
							intent.putExtra("changetype", 0);
							intent.putExtra("theme", themeName);
							context.sendBroadcast(intent);
						} else {
							DownloadUtils downloadUtils = DownloadUtils.getInstance();
							downloadUtils.setCurrentTheme(themeName);
						}
					}
				});
				// The praise box is offered after each theme application, and an analytics event
				// is logged only when tryShowPraiseBox reports that it actually showed.
				PraiseBoxManager praiseBoxManager = new PraiseBoxManager(context);
				if (praiseBoxManager.tryShowPraiseBox(themeName)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("type", "theme");
					EventAgent.onEvent(context, "pop_praisebox", map);
				}
				break;
			}
		};
	};
	/**
	 * Receives the broadcasts that startDownload attaches to the download request, plus the unzip
	 * start notice. Every branch except progress carries the PushTheme as a serializable "theme"
	 * extra.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.calbevex.intent.ACTION_THEME_UPZIP_START".equals(actionString)) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Showing the dialog only when none is visible avoids stacking a second
						// dialog when installTheme has already opened one.
						if (progressDialog == null || !progressDialog.isShowing()) {
							progressDialog = ProgressDialog.show(
									ThemePreviewActivity.this,
									"",
									getResources().getString(
											R.string.activity_themeshop_theme_isinstalling));
						}
					}
				});
			} else if ("com.allerex.quicktouch.abroad.ACTION_THEME_DOWNLOAD_PROGRESS"
					.equals(actionString)) {
				// A missing extra reads as 0. Values above 100 are ignored. This branch only
				// refreshes the button: in status 6, updateButtonState takes the bar value from
				// DownloadRegistry, not from this extra.
				int progress = intent.getIntExtra("progress", 0);
				if (progress <= 100) {
					PushTheme theme = (PushTheme) intent
							.getSerializableExtra("theme");
					if (theme != null) {
						// Broadcasts for other themes are ignored, because the service may send
						// updates for downloads this screen did not start.
						if (theme.id.equals(ThemePreviewActivity.this.theme.id)) {
							updateButtonState(false);
						}
					}
				}
			} else if ("com.calbevex.intent.ACTION_THEME_PURCHASE_SUCCESS".equals(actionString)) {
				PushTheme theme = (PushTheme) intent.getSerializableExtra("theme");
				Snackbar.make(downloadButton,
						context.getString(R.string.updatedialog_success,
								theme.name)
								+ ":" + theme.name, Snackbar.LENGTH_LONG).show();
				// Both success actions end here. The purchase variant is sent when startDownload
				// was called with isUpdate true, which happens for status 1 and status 7.
				installTheme(context, theme);
				String themeIdKey = DownloadUtils.getAnalyticsKey(ThemePreviewActivity.this.context);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(themeIdKey, theme.id);
				map.put("name", theme.name);
				
			} else if ("com.calbevex.intent.ACTION_THEME_DOWNLOAD_SUCC".equals(actionString)) {

				PushTheme theme = (PushTheme) intent
						.getSerializableExtra("theme");
				int position = (Integer) intent
						.getSerializableExtra("position");
				Snackbar.make(downloadButton,
						context.getString(R.string.updatedialog_success,
								theme.name)
								+ ":" + theme.name, Snackbar.LENGTH_LONG).show();
				installTheme(context, theme);
			} else if ("com.calbevex.intent.ACTION_THEME_DOWNLOAD_FAIL".equals(actionString)) {
				PushTheme theme = (PushTheme) intent.getSerializableExtra("theme");
				try {
					// The failure class may arrive as a serializable or a parcelable extra, so
					// both are tried. Any error while classifying is caught and logged so that the
					// status reset below still runs.
					Class exception = (Class) intent.getSerializableExtra("exception");
					if (exception == null) {
						exception = (Class) (Object) intent.getParcelableExtra("exception");
					}
					if (exception != null) {

						// Each known exception class maps to its own message. Timeouts and plain
						// SocketException share the timeout text, and any class not listed falls
						// back to the generic download failure text.
						if (exception.equals(com.calbevex.common.download.exception.ServerErrorException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_server_error,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else if (exception.equals(ConnectTimeoutException.class)
								|| exception.equals(SocketTimeoutException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_socket_time_out,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else if (exception
								.equals(com.calbevex.common.download.exception.NetworkUnavailableException.class)
								|| exception.equals(HttpHostConnectException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_network_error,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else if (exception.equals(IOException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_io_exception,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else if (exception.equals(SocketException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_socket_time_out,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else if (exception.equals(FileNotFoundException.class)) {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_file_not_found,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						} else {
							Snackbar.make(downloadButton,
									context.getString(
											R.string.toast_theme_download_fail,
											theme.name), Snackbar.LENGTH_LONG)
									.show();
						}
					}
					exception.toString();
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log(TAG, e);
				}
				// After a failure the theme returns to status 2, bought. updateButtonState(true)
				// may then turn it into status 7 if a non-empty .tmp file and a stored total size
				// exist and no task is still registered.
				theme.status = 2;
				if (theme != null) {
					if (theme.id.equals(ThemePreviewActivity.this.theme.id)) {
						ThemePreviewActivity.this.theme.status = 2;
						updateButtonState(true);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_preview);

		// On Lollipop and later, content is drawn under a transparent status bar. Older versions
		// use plain fullscreen instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(Color.TRANSPARENT);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (getIntent() == null) {
			finish();
		}
		context = this;
		// The theme arrives serialized under "themeBean", the same key onSaveInstanceState uses.
		theme = (PushTheme) getIntent().getSerializableExtra("themeBean");
		
		pushThemeFlag = getIntent().getBooleanExtra("pushTheme_flag", false);
		pushTheme = getIntent().getStringExtra("pushTheme");
		messageId = getIntent().getStringExtra("messageid");
		if (theme == null) {
			finish();
		}
		themeHelper = DownloadUtils.getInstance();

		closeButton = (ImageView) findViewById(R.id.img_close);
		closeButton.setOnClickListener(this);
		panelBackground = (ImageView) findViewById(R.id.iv_panel_background);
		searchLayout = (RelativeLayout) findViewById(R.id.img_searchlayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.re_bottom);
		panelImage = (ImageView) findViewById(R.id.img_panel);
		searchImage = (ImageView) findViewById(R.id.img_search);
		coverProgressBar = (ProgressBar) findViewById(R.id.load_cover_progressbar);
		searchCoverProgressBar = (ProgressBar) findViewById(R.id.load_search_cover_progressbar);
		iconImage = (ImageView) findViewById(R.id.img_icon);
		themeNameText = (TextView) findViewById(R.id.tv_theme_name);
		authorNameText = (TextView) findViewById(R.id.tv_author_name);
		authorHomeText = (TextView) findViewById(R.id.tv_authorhome);
		downloadButton = (TextView) findViewById(R.id.tv_download);
		themeProgressBar = (ProgressBar) findViewById(R.id.pb_theme);
		continueImage = (ImageView) findViewById(R.id.iv_download_continue);

		// The close button gets the system status bar height added to its top margin, so it stays
		// below the transparent status bar drawn over the content. The height is looked up by its
		// framework resource name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int statusBarHeight = Resources.getSystem()
					.getDimensionPixelSize(
							Resources.getSystem()
									.getIdentifier("status_bar_height",
											"dimen", "android"));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) closeButton
					.getLayoutParams();
			lp.topMargin += statusBarHeight;
		}

		// With an on-screen navigation bar, the bottom layout is lifted by 70 pixels (setMargins
		// takes pixels). The cast assumes a LinearLayout parent, so any failure is caught and
		// logged.
		if (hasNavigationBar(context)) {
			try {
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) bottomLayout
						.getLayoutParams();
				param.setMargins(0, 0, 0, 70);
				bottomLayout.setLayoutParams(param);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log(TAG, e);
			}
		}

		themeNameText.setText(theme.name);
		downloadButton.setOnClickListener(ThemePreviewActivity.this);
		continueImage.setOnClickListener(this);
		com.nostra13.universalimageloader.core.ImageLoader loader = ImageLoader.getLoader(getApplicationContext());
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(false);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
		builder.handler(new Handler());
		// The cover and background options are built with identical settings. Both cache in memory
		// and on disk and keep the previous image while loading.
		DisplayImageOptions coverOptions = builder.build();
		builder = new DisplayImageOptions.Builder();
		builder.resetViewBeforeLoading(false);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer());
		builder.handler(new Handler());
		DisplayImageOptions backgroundOptions = builder.build();
		
		loader.displayImage(theme.backgroundUrl, panelBackground,
				backgroundOptions);
		// The search layout becomes visible only after its image has loaded.
		loader.displayImage(theme.searchImageUrl, searchImage, coverOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						searchLayout.setVisibility(View.VISIBLE);
						if (loadedImage != null) {
							searchImage.setBackgroundDrawable(null);
							int width = loadedImage.getWidth();
							// The image height is scaled so that it keeps the bitmap's aspect
							// ratio at the size_dialog width. For example, a 400x600 bitmap gives
							// ratio 1.5, and with a 300 px width the height becomes 450.
							double ratio = loadedImage.getHeight() * 1.0 / width;
							int defaultWidth = getResources()
									.getDimensionPixelSize(R.dimen.size_dialog);
							int targetHeight = (int) (ratio * defaultWidth);
							LayoutParams layoutParams = searchImage
									.getLayoutParams();
							layoutParams.height = targetHeight;
						}
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
		loader.displayImage(theme.panelImageUrl, panelImage, coverOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						// The cover spinner is hidden on cancel, failure and completion, so it
						// never stays visible after loading ends.
						coverProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						coverProgressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						coverProgressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null) {
							panelImage.setBackgroundDrawable(null);
							int width = loadedImage.getWidth();
							double ratio = loadedImage.getHeight() * 1.0 / width;
							int defaultWidth = getResources()
									.getDimensionPixelSize(R.dimen.size_dialog);
							int targetHeight = (int) (ratio * defaultWidth);
							LayoutParams layoutParams = panelImage
									.getLayoutParams();
							layoutParams.height = targetHeight;
						}
						super.onLoadingComplete(imageUri, view, loadedImage);
						coverProgressBar.setVisibility(View.GONE);
					}
				});

		DisplayImageOptions.Builder iconOption = new DisplayImageOptions.Builder();
		// The same placeholder is used for loading, an empty URI and failure. RGB_565 halves
		// memory per pixel compared with ARGB_8888 for the icon.
		iconOption.showImageOnLoading(R.drawable.picture_empty96);
		iconOption.showImageForEmptyUri(R.drawable.picture_empty96);
		iconOption.showImageOnLoading(R.drawable.picture_empty96);
		iconOption.showImageOnFail(R.drawable.picture_empty96);
		iconOption.cacheInMemory(true);
		iconOption.cacheOnDisk(true);
		DisplayImageOptions options = iconOption.bitmapConfig(Bitmap.Config.RGB_565).build();
		loader.displayImage(theme.iconUrl, iconImage, options,
				new SimpleImageLoadingListener() {
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						iconImage.setBackgroundDrawable(null);
					};
				});

		String showName = theme.authorName;
		String showHome = theme.authorHome;
		String authorName = theme.author;
		// The "author" field takes precedence. When it is empty, authorName is used instead. The
		// home link and person icon are hidden whenever authorHome is empty, and everything is
		// hidden when all three fields are empty.
		if (authorName == null || authorName.equals("")) {
			if ((showName == null || showName.equals(""))
					&& (showHome == null || showHome.equals(""))) {
				authorNameText.setVisibility(View.GONE);
				findViewById(R.id.ima_person).setVisibility(View.GONE);
				authorHomeText.setVisibility(View.GONE);
			} else {
				authorName = showName;
				if (showName == null || showName.equals("")) {
					authorNameText.setVisibility(View.GONE);
				}
				if (showHome == null || showHome.equals("")) {
					findViewById(R.id.ima_person).setVisibility(View.GONE);
					authorHomeText.setVisibility(View.GONE);
				}
			}
		} else {
			if (authorName == null || authorName.equals("")) {
				authorNameText.setVisibility(View.GONE);
			}
			if (showHome == null || showHome.equals("")) {
				findViewById(R.id.ima_person).setVisibility(View.GONE);
				authorHomeText.setVisibility(View.GONE);
			}
		}

		// Visibility set above decides which texts are filled, so a hidden view is never given a
		// label.
		if (authorNameText.getVisibility() != View.GONE) {
			String tmp = context.getResources()
					.getString(R.string.author);
			authorNameText.setText(tmp + ":" + authorName);

		}
		if (authorHomeText.getVisibility() != View.GONE) {
			String tmp = context.getResources().getString(
					R.string.authorhome);
			authorHomeText.setText(tmp);
			authorHomeText
					.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							SettingsLauncher.openUrl(context, theme.authorHome);
						}

					});
		}
		// Passing true lets the first render detect a partial download left from an earlier
		// session and show status 7.
		updateButtonState(true);
		scrollView = (NestedScrollView) findViewById(R.id.scrollview);
		// Without a navigation bar, the scroll view jumps to the bottom once after the first
		// layout. The listener removes itself, so later layouts do not scroll again.
		if (!hasNavigationBar(context)) {
			findViewById(R.id.scrollview).getViewTreeObserver()
					.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									if (scrollView.canScrollVertically(1)) {
										scrollView.fullScroll(ScrollView.FOCUS_DOWN);
									}
								} else {
									scrollView.fullScroll(ScrollView.FOCUS_DOWN);
								}
							} catch (Exception e) {
								e.printStackTrace();
								ErrorLogger.log(TAG, e);
							}
							scrollView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calbevex.intent.ACTION_THEME_PURCHASE_SUCCESS");
		filter.addAction("com.calbevex.intent.ACTION_THEME_DOWNLOAD_SUCC");
		filter.addAction("com.calbevex.intent.ACTION_THEME_DOWNLOAD_FAIL");
		filter.addAction("com.allerex.quicktouch.abroad.ACTION_THEME_DOWNLOAD_PROGRESS");
		filter.addAction("com.calbevex.intent.ACTION_THEME_UPZIP_START");
		// Android 13 and later require an explicit export flag. Not exported limits delivery to
		// broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is the matching unregister for the registration in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Restores the saved theme, including any status changed during this session, over the
		// copy read from the intent.
		Serializable data = savedInstanceState.getSerializable("themeBean");
		if (data != null) {
			theme = (PushTheme) data;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Repaints on every return to the screen, so progress or completion that happened while
		// the activity was paused becomes visible.
		updateButtonState(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putSerializable("themeBean", theme);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_close:
			finish();
			break;
		case R.id.tv_download:
		case R.id.iv_download_continue: {
			// Statuses 1, 2 and 4 start a fresh download. Only status 1 sets isUpdate, which makes
			// success arrive as the purchase broadcast and logs "theme_buy". Status 3 applies the
			// installed theme, status 7 resumes a partial download, and statuses 5 and 6 do
			// nothing.
			switch (theme.status) {
			case 1: {
				startThemeDownload(theme, true);
				DownloadUtils.getInstance();
				String themeIdKey = DownloadUtils.getAnalyticsKey(ThemePreviewActivity.this.context);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(themeIdKey, theme.id);
				EventAgent.onEvent(context, "theme_buy", map);
				break;
			}
			case 2: {
				startThemeDownload(theme, false);
				break;
			}
			case 3: {
				themeHelper.prepareThemeChange();
				String localId = theme.id;
				String location = DownloadUtils.getThemeLocation(context);
				// The result comes back asynchronously as MSG_THEME_APPLIED on the handler passed
				// here.
				themeHelper.applyTheme(0, handler, this, location, localId);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", location);
				EventAgent.onEvent(context, "change_theme", map);
				break;
			}
			case 4: {
				startThemeDownload(theme, false);
				break;
			}
			case 7: {
				startDownload(true, DownloadUtils.getThemeDir(), theme, true);
				break;
			}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Repaints the action button for theme.status. With updateProgress true, it first checks for
	 * an interrupted download. That check needs no live task in DownloadRegistry, a stored total
	 * size above 0 under the task key, and a non-empty .tmp file. When all three hold, it sets
	 * status 7 and a percent, so 512 KB of 2048 KB gives 25. Status 6 also reverts to 3 or 2 when
	 * no task is registered any more.
	 */
	private void updateButtonState(boolean updateProgress) {
		if (updateProgress
				&& !DownloadRegistry.tasks.containsKey(DownloadService.getTaskKey(
						theme.id, theme.version))) {
			long totalSize = (Long) com.calbevex.common.download.store.DownloadPrefs.getInstance(context).get(
					DownloadService.getTaskKey(theme.id, theme.version), 0L);
			if (totalSize > 0) {
				String localPath = DownloadService.getFilePath(DownloadUtils.getThemeDir(),
						theme.id,
						theme.version);
				File tmpFile = new File(localPath + ".tmp");
				if (tmpFile.exists() && tmpFile.length() > 0) {
					downloadProgress = (int) (tmpFile.length() * 1.0f
							/ totalSize * 100);
					theme.status = 7;
				}
			}
		}
		// The enabled state and continue icon are reset before the switch, so only status 5 ends
		// up disabled and only status 7 shows the continue icon.
		downloadButton.setEnabled(true);
		downloadButton.setTextColor(getResources().getColor(
				theme.status == 5 ? R.color.client_colorAccent : R.color.white));
		continueImage.setVisibility(View.GONE);
		switch (theme.status) {
		case 1:
			downloadButton
					.setBackgroundResource(R.drawable.ripple_theme_button_free);
			downloadButton.setText(context.getString(R.string.free));
			downloadButton.setVisibility(View.VISIBLE);
			themeProgressBar.setVisibility(View.GONE);
			break;
		case 2:
			downloadButton
					.setBackgroundResource(R.drawable.ripple_theme_button_download);
			downloadButton.setText(R.string.activity_theme_market_status_bought);
			downloadButton.setVisibility(View.VISIBLE);
			themeProgressBar.setVisibility(View.GONE);
			break;
		case 3:
			downloadButton
					.setBackgroundResource(R.drawable.ripple_theme_button_download);
			downloadButton.setText(R.string.activity_theme_market_status_Installed);
			downloadButton.setVisibility(View.VISIBLE);
			themeProgressBar.setVisibility(View.GONE);
			break;
		case 4: {
			downloadButton
					.setBackgroundResource(R.drawable.ripple_theme_button_update);
			downloadButton.setText(R.string.activity_theme_market_status_update);
			downloadButton.setVisibility(View.VISIBLE);
			themeProgressBar.setVisibility(View.GONE);
			break;
		}
		case 5: {
			downloadButton.setEnabled(false);
			downloadButton
					.setBackgroundResource(R.drawable.ripple_theme_button_using);
			downloadButton.setText(R.string.activity_theme_market_status_Using);
			downloadButton.setVisibility(View.VISIBLE);
			themeProgressBar.setVisibility(View.GONE);
			break;
		}
		case 6: {
			downloadButton.setVisibility(View.GONE);
			themeProgressBar.setVisibility(View.VISIBLE);
			com.calbevex.common.download.DownloadTask downloadInfo = DownloadRegistry.tasks
					.get(DownloadService.getTaskKey(theme.id,
							theme.version));
			if (downloadInfo != null) {
				themeProgressBar.setProgress(downloadInfo.progress);
			} else {
				// The task has ended without a registered download entry. Whether the theme files
				// are on disk decides between installed and bought.
				if (isThemeInstalled(theme.id)) {
					theme.status = 3;
					downloadButton
							.setBackgroundResource(R.drawable.ripple_theme_button_download);
					downloadButton.setText(R.string.activity_theme_market_status_Installed);
					downloadButton.setVisibility(View.VISIBLE);
					themeProgressBar.setVisibility(View.GONE);
				} else {
					theme.status = 2;
					downloadButton
							.setBackgroundResource(R.drawable.ripple_theme_button_download);
					downloadButton.setText(R.string.activity_theme_market_status_bought);
					downloadButton.setVisibility(View.VISIBLE);
					themeProgressBar.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 7: {
			downloadButton.setVisibility(View.GONE);
			themeProgressBar.setVisibility(View.VISIBLE);
			continueImage.setVisibility(View.VISIBLE);
			themeProgressBar.setProgress(downloadProgress);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Checks storage availability, network and free space in that order, and returns with a
	 * message at the first one that fails. It then builds the three broadcast intents that the
	 * service sends back to the receiver above. isContinue keeps the current progress bar value,
	 * while a fresh start resets the bar to 0.
	 */
	private void startDownload(boolean isContinue, String local,
			PushTheme theme, boolean isUpdate) {
		if (!ApkUtils.isSdcardAvailable()) {
			Snackbar
					.make(downloadButton,
							getString(R.string.error_sdcard_not_available),
							Snackbar.LENGTH_SHORT).show();
			return;
		}
		if (!com.allerex.quicktouch.abroad.util.NetworkUtils.isNetworkAvailable(context)) {
			Snackbar.make(downloadButton,
					getString(R.string.toast_network_error),
					Snackbar.LENGTH_SHORT).show();
			return;
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Free space is checked only when external storage is mounted.
			if (StorageUtils.getAvailableSize() < 10) {
				Toast.makeText(context, R.string.toast_storage_space_not_enought,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (isContinue) {
			continueImage.setVisibility(View.GONE);
		} else {
			theme.status = 6;
			downloadButton.setVisibility(View.GONE);
			themeProgressBar.setVisibility(View.VISIBLE);
			themeProgressBar.setProgress(0);
		}
		Intent success = null;
		if (isUpdate) {
			success = new Intent("com.calbevex.intent.ACTION_THEME_PURCHASE_SUCCESS");
		} else {
			success = new Intent("com.calbevex.intent.ACTION_THEME_DOWNLOAD_SUCC");
		}
		// Status 6 is set before the theme is added to the intents. Each broadcast therefore
		// carries a snapshot whose status is downloading.
		theme.status = 6;
		success.putExtra("theme", theme);
		success.putExtra("position", 0);
		Intent progress = new Intent("com.allerex.quicktouch.abroad.ACTION_THEME_DOWNLOAD_PROGRESS");
		progress.putExtra("theme", theme);
		progress.putExtra("position", 0);
		Intent exception = new Intent("com.calbevex.intent.ACTION_THEME_DOWNLOAD_FAIL");
		exception.putExtra("theme", theme);
		exception.putExtra("position", 0);
		exception.putExtra("is_purchase", isUpdate);
		// Only URLs ending in .zip are handed to DownloadService. Any other URL just shows the
		// failure message and changes no state.
		if (theme.downloadUrl.endsWith(".zip")) {
			downloadIntent = DownloadService.createIntent(context,
					theme.downloadUrl, local, theme.id, success, exception,
					progress, theme.version);
			context.startService(downloadIntent);
			Snackbar.make(
					downloadButton,
					context.getString(R.string.toast_theme_download_begin,
							theme.name), Snackbar.LENGTH_SHORT).show();
		} else {
			Snackbar.make(downloadButton,
					context.getString(R.string.toast_theme_download_fail,
							theme.name), Snackbar.LENGTH_SHORT).show();
		}

	}

	/**
	 * Reads the framework config_showNavigationBar flag. The qemu.hw.mainkeys property then
	 * overrides it: "1" forces false, "0" forces true, and any other value keeps the config value.
	 * If the config resource is missing, a device on Honeycomb or later without a permanent menu
	 * key counts as having a bar. Any error returns false.
	 */
	@SuppressWarnings("deprecation")
	private static boolean hasNavigationBar(Context ctx) {
		boolean hasNavigationBar = false;
		try {
			Resources rs = ctx.getResources();
			int id = rs.getIdentifier("config_showNavigationBar", "bool",
					"android");
			if (id != 0) {
				boolean showNavigationBar = rs.getBoolean(id);
				// qemu.hw.mainkeys 为 "1" 时无导航栏，为 "0" 时有导航栏
				String navBarOverride = getMainKeysProperty();
				if (!"1".equals(navBarOverride)) {
					hasNavigationBar = "0".equals(navBarOverride) ? true
							: showNavigationBar;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& !ViewConfiguration.get(ctx).hasPermanentMenuKey()) {
				hasNavigationBar = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(TAG, e);
		} catch (Throwable e) {
			ErrorLogger.log(TAG, e);
			e.printStackTrace();
		}
		return hasNavigationBar;
	}

	/**
	 * A theme counts as installed only when its directory has the pressed button image, as .png or
	 * .jj, and also a strings.xml file. Any exception returns false.
	 */
	private static boolean isThemeInstalled(String themeId) {
		boolean result = false;
		try {
			String themeFileDir = DownloadUtils.getThemeDir();
			DownloadUtils downloadUtils = DownloadUtils.getInstance();
			if (!downloadUtils.containsImage(themeFileDir, themeId, "theme_btn_pressed.png")) {
				downloadUtils = DownloadUtils.getInstance();
				if (!downloadUtils.containsImage(themeFileDir, themeId, "theme_btn_pressed.jj")) {
					return result;
				}
			}
			downloadUtils = DownloadUtils.getInstance();
			if (downloadUtils.containsFile(themeFileDir, themeId,
					"strings.xml")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(TAG, e);
		}
		return result;
	}

	/**
	 * Reads the property through the hidden SystemProperties.get by reflection, only above Jelly
	 * Bean MR2. Any failure is swallowed and null is returned, which hasNavigationBar treats as no
	 * override.
	 */
	private static String getMainKeysProperty() {
		String ret = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				Class<?> systemPropertiesClass = Class
						.forName("android.os.SystemProperties");
				Method m = systemPropertiesClass.getDeclaredMethod("get",
						String.class);
				m.setAccessible(true);
				ret = (String) m.invoke(null, "qemu.hw.mainkeys");
			} catch (Throwable e) {
			}
		}
		return ret;
	}

	/**
	 * Shows the install dialog and runs the install on a new thread, skipping it if the theme is
	 * already installed. It then posts back to the main thread to dismiss the dialog and, for this
	 * screen's theme, set status 3. When theme sync is enabled, it also clears the theme flag and
	 * syncs this one id on a separate thread if the network is up.
	 */
	public void installTheme(final Context context, final PushTheme theme) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(
					ThemePreviewActivity.this,
					"",
					context.getResources().getString(
							R.string.activity_themeshop_theme_isinstalling));
		}
		new Thread() {
			public void run() {
				super.run();
				DownloadUtils downloadUtils = DownloadUtils.getInstance();
				if (!downloadUtils.isInstalled(context, theme)) {
					downloadUtils = DownloadUtils.getInstance();
					downloadUtils.install(context, theme);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						if (theme != null) {
							if (theme.id.equals(ThemePreviewActivity.this.theme.id)) {
								ThemePreviewActivity.this.theme.status = 3;
								updateButtonState(false);
							}
						}
					}
				});
			};

		}.start();

		if (ScreenshotPaths.themeSyncEnabled) {
			DownloadUtils downloadUtils = DownloadUtils.getInstance();
			downloadUtils.updateThemeFlag(context, theme.id, false);
			if (NetworkUtils.isAvailable(context)) {
				new Thread() {
					public void run() {
						try {
							String[] themeId = new String[] { theme.id };
							DownloadUtils downloadUtils = DownloadUtils.getInstance();
							downloadUtils.syncThemes(context, themeId, true);

						} catch (Exception e) {
							e.printStackTrace();
							EventAgent.reportError(ThemePreviewActivity.this.context, e);
							ErrorLogger.log(TAG, e);
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * 下载主题文件
	 * @param item 要下载的主题
	 * @param isUpdate 为true时下载成功后发送购买成功的广播
	 */
	private void startThemeDownload(PushTheme item, boolean isUpdate) {
		// Builds the analytics map before any branch, so the "preview_theme_download" event is
		// logged on every call, even when startDownload later aborts.
		String themeIdKey = DownloadUtils.getAnalyticsKey(ThemePreviewActivity.this.context);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(themeIdKey, item.id);
		map.put("name", item.name);
		// The push download report runs off the main thread, and only for the theme named by the
		// push extras when the network is available.
		if (NetworkUtils.isAvailable(context) && pushThemeFlag && item.id.equals(pushTheme)) {
			new Thread() {
				public void run() {
					try {
						DownloadUtils downloadUtils = DownloadUtils.getInstance(); 
						downloadUtils.reportPushMessage(context, messageId, "download");
					} catch (Exception e) {
						EventAgent.reportError(context, e);
						e.printStackTrace();
						ErrorLogger.log(TAG, e);
					}
				}
			}.start();
		}
		EventAgent.onEvent(context, "preview_theme_download", map);
		startDownload(false, DownloadUtils.getThemeDir(), item, isUpdate);
	}
	
}
