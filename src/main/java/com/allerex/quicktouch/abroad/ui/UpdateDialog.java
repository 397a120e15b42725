/*
 * Offers an app update: shows a title and description from an UpdateInfo. The download button
 * either downloads a direct http(s) APK link itself or sends the user to this app's Play Store
 * page. The download runs on a worker thread that writes progress into the maxProgress and
 * progress fields and posts codes 1, 2 and 3 to the Handler built in the constructor. That handler
 * swaps in a progress layout, starts the package installer on success or shows a failure toast.
 * Code 0 shows the dialog through the same handler.
 */
package com.allerex.quicktouch.abroad.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.StatsAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.UpdateInfo;
import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.calbevex.easytouch.ui350.ClientMainActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public final class UpdateDialog extends Dialog implements View.OnClickListener {
    private LinearLayout buttonLayout;
    private Button downButton;
    private Button cancelButton;
    private View divider;
    private TextView titleView;
    private boolean shown;
    /**
     * Set true when a download completes (message 2) and reset by show().
     */
    private boolean downloadFinished;
    private Context context;
    private String downloadUrl;
    private String apkPath;
    private TextView descriptionView;
    private Handler handler;
    private String description;
    private String title;
    /**
     * Second entry of UpdateInfo.titles, shown only on the progress layout.
     */
    String subtitle;

    public UpdateDialog(Context context, int theme, UpdateInfo info) {
        super(context, theme);
        shown = false;
        downloadFinished = false;
        downloadUrl = null;
        maxProgress = 0;
        progress = 0;
        // new Handler() binds to the looper of the thread running the constructor, so the dialog
        // must be built on a thread with a looper; the worker thread reaches the UI only through
        // it.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                switch (message.what) {
                    default:
                        break;
                    // What 0 lets another thread ask for the dialog to be shown; it goes through
                    // the overridden show, which resets the flags.
                    case 0:
                        show();
                        break;
                    // Each progress message re-inflates updatedialog2 and fills it from the
                    // current fields; the first one replaces the description layout, and the
                    // update is skipped once the dialog is no longer showing.
                    case 1:
                        if (isShowing()) {
                            setContentView(R.layout.updatedialog2);
                            TextView percentView = UpdateDialog.this.findViewById(R.id.down_tv);
                            ProgressBar progressBar = UpdateDialog.this.findViewById(R.id.down_pb);
                            progressBar.setMax(UpdateDialog.this.maxProgress);
                            TextView subtitleView = UpdateDialog.this.findViewById(R.id.tv_update_title2);
                            subtitleView.setText(UpdateDialog.this.subtitle);
                            progressBar.setProgress(UpdateDialog.this.progress);
                            // Integer percent, truncated: progress 1536 of maxProgress 2048 shows
                            // 75%, and 2047 of 2048 shows 99%. startDownload posts what 1 only
                            // when maxProgress is above zero, so this division does not see zero
                            // from there.
                            percentView.setText(100 * UpdateDialog.this.progress
                                    / UpdateDialog.this.maxProgress + "%");
                        }
                        break;
                    // Success closes the dialog before starting the installer and clears the
                    // counters so a later download starts from zero. It then opens the APK with
                    // the package-archive MIME type.
                    case 2:
                        downloadFinished = true;
                        cancel();
                        progress = 0;
                        maxProgress = 0;
                        Intent installIntent = new Intent("android.intent.action.VIEW");
                        installIntent.setDataAndType(Uri.parse("file://" + UpdateDialog.this.apkPath),
                                "application/vnd.android.package-archive");
                        UpdateDialog.this.context.startActivity(installIntent);
                        Toast.makeText(UpdateDialog.this.context, UpdateDialog.this.context.getResources().getString(R.string.updatedialog_success), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    // Failure resets the same counters, closes the dialog and shows the failure
                    // toast.
                    case 3:
                        progress = 0;
                        maxProgress = 0;
                        cancel();
                        Toast.makeText(UpdateDialog.this.context, UpdateDialog.this.context.getResources().getString(R.string.updatedialog_failed), Toast.LENGTH_SHORT)
                                .show();
                }
                super.handleMessage(message);
            }
        };
        description = "";
        title = "";
        subtitle = "";
        this.context = context;
        downloadUrl = info.downloadUrl;
        int descIndex = 0;
        // All descriptions are joined with no separator, so any line breaks must already be in the
        // entries; for example "Faster. " and "Fixes." give "Faster. Fixes.".
        while (descIndex < info.descriptions.size()) {

            description += info.descriptions.get(descIndex);
            descIndex++;
        }
        descIndex = 0;
        // Only the first two titles are used: index 0 becomes the title, index 1 the subtitle, and
        // later entries are skipped; an empty list leaves both as empty strings.
        while (descIndex < info.titles.size()) {
            if (descIndex == 0) {

                title += info.titles.get(descIndex);
            } else if (descIndex == 1) {

                subtitle += info.titles.get(descIndex);
            }
            descIndex++;
        }
        apkPath = ApkUtils.getApkPath(this.context, downloadUrl);
    }

    @Override
    public final void cancel() {
        super.cancel();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.down_bt:
                // The click event is recorded only when the dialog's context is a
                // ClientMainActivity.
                if (context != null && context instanceof ClientMainActivity) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("type", "download");
                    StatsAgent.onEvent(context.getApplicationContext(), "setting_system_more_update_click", param);
                }
                // A plain http(s) APK link is downloaded here, the dialog showing the progress;
                // a store page goes to the store below.
                if (downloadUrl != null && downloadUrl.matches("(?i)https?://.*") && !downloadUrl.contains("play.google.com")) {
                    // Disabling the button keeps a second tap from starting a second download, and
                    // break skips dismiss so the dialog stays up to show progress.
                    downButton.setEnabled(false);
                    startDownload();
                    break;
                }
                boolean playServicesAvailable = false;
                // Only ConnectionResult.SUCCESS aims straight at the Play Store's URL handler.
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (resultCode != ConnectionResult.SUCCESS) {
                    GooglePlayServicesUtil.isUserRecoverableError(resultCode);
                } else {
                    playServicesAvailable = true;
                }
                if (playServicesAvailable) {
                    Intent playStoreIntent = new Intent();
                    playStoreIntent.addCategory("android.intent.category.LAUNCHER");
                    playStoreIntent.setAction("android.intent.action.MAIN");
                    // Names the Play Store app's URL handler activity directly, so the market link
                    // goes to that app and not to another market handler.
                    playStoreIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                    playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    playStoreIntent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
                    context.startActivity(playStoreIntent);
                } else {
                    // Without Play Services, any app handling market URIs is tried; if starting it
                    // throws, the store's web page is opened with the same package id.
                    try {
                        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getContext().getPackageName()));
                        context.startActivity(marketIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                        ErrorLogger.log("IndexActivity", e);
                    }

                }
                // Store paths close the dialog right away, as nothing more is shown here.
                dismiss();
                break;
            // Cancel records its own event under the same condition and closes without touching
            // the download counters.
            case R.id.down_cancel:
                if (this.context != null && this.context instanceof ClientMainActivity) {
                    HashMap<String, String> param = new HashMap<String, String>();
                    param.put("type", "cancel");
                    StatsAgent.onEvent(context.getApplicationContext(), "setting_system_more_update_click", param);
                }
                dismiss();
        }

    }

    /**
     * Builds the first layout with the title, description and both buttons; a touch outside
     * cancels the dialog.
     */
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatedialog);
        setCanceledOnTouchOutside(true);
        divider = findViewById(R.id.divide);
        titleView = findViewById(R.id.tv_update_title);
        titleView.setText(title);
        buttonLayout = findViewById(R.id.btnlayout);
        downButton = findViewById(R.id.down_bt);
        descriptionView = findViewById(R.id.description);
        descriptionView.setText(description);
        downButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.down_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Written by the download thread and read by the handler, and both reset to 0 after success or
     * failure; maxProgress holds the scaled content length and progress the scaled bytes so far.
     */
    int maxProgress;
    int progress;

    /** Downloads downloadUrl into apkPath on a worker thread: message 1 as bytes arrive, 2 when done, 3 on failure. */
    private void startDownload() {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    InputStream in = connection.getInputStream();
                    long length = connection.getContentLengthLong();
                    // Past 2 GB the byte counts are scaled down to fit the progress bar's int.
                    long scale = length / Integer.MAX_VALUE + 1;
                    // A length of 3,000,000,000 gives scale 2 and maxProgress 1,500,000,000, and a
                    // 50 MB file keeps scale 1. An unknown length of -1 gives scale 1 and
                    // maxProgress -1, so no progress message is sent but the download still runs
                    // through to message 2.
                    maxProgress = (int) (length / scale);
                    File file = new File(apkPath);
                    // Creates any missing parent directories of apkPath; an existing file there is
                    // overwritten by FileOutputStream.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress = (int) (done / scale);
                        // hasMessages(1) keeps at most one progress update waiting, so a fast
                        // stream does not flood the main thread; the handler reads the latest
                        // fields when it runs.
                        if (maxProgress > 0 && !handler.hasMessages(1)) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                    // Sent only after the whole body has been written and the streams closed, so
                    // the installer gets the complete file.
                    handler.sendEmptyMessage(2);
                } catch (Exception e) {
                    ErrorLogger.log("UpdateDialog", e);
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Marks the dialog shown and clears downloadFinished before Dialog.show; message 0 also comes
     * through here.
     */
    public final void show() {
        shown = true;
        downloadFinished = false;
        super.show();
    }

}
