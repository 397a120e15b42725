/*
 * Shows a promotion as a system-window dialog built at runtime from a MascotPusher: a title, a
 * body text, an optional picture and one button per PromotionButton. onCreate picks the window
 * type, fills the four layouts, wires each button by its actionType and records an impression
 * event. A click records a confirm event and starts a ClickReportThread when the network is up. It
 * then hands off to startComponent, openApp, openUrl or openMarketPage, each of which starts an
 * activity from the dialog's context and logs failures instead of throwing. The context field is
 * set in onCreate and read by ClickReportThread.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.agent.StatsAgent;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.MascotPusher;
import com.allerex.quicktouch.abroad.bean.PromotionButton;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.BitmapUtils;
import com.allerex.quicktouch.abroad.util.DensityUtil;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.allerex.quicktouch.abroad.util.ResourceUtil;
import com.allerex.quicktouch.abroad.util.RomUtils;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.ui350.ClientMainActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 通知显示对话框
 */
public class PromotionDialog extends HomeKeyDismissDialog {
    /**
     * The promotion to show; its title, text, imagePath and buttons are read only in onCreate, so
     * changing it later does not rebuild the views.
     */
    private MascotPusher promotion;

    private LinearLayout titleLayout;
    private LinearLayout textLayout;
    private LinearLayout imageLayout;
    private LinearLayout buttonLayout;
    /**
     * Package-private and null until onCreate runs; ClickReportThread reads it from its own
     * thread, which is only started from click handlers and so after onCreate.
     */
    Context context;
    private View rootView;
    /**
     * Log tag used by ErrorLogger here and in ClickReportThread.
     */
    static final String logTag = PromotionDialog.class.getSimpleName();

    public PromotionDialog(Context context, MascotPusher promotion) {
        // The dialog theme is looked up by the name "MascotDialog" among the style resources
        // through ResourceUtil rather than through an R constant.
        super(context, ResourceUtil.getResourceId(context, "style", "MascotDialog"));
        this.promotion = promotion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices whose model string contains xt1079, and all devices when the
        // hide-when-screen-off setting is on, get TYPE_SYSTEM_ERROR; the rest get
        // TYPE_SYSTEM_ALERT. Both are system window types, so the window is not tied to an
        // activity.
        if (RomUtils.getDeviceModel().contains("xt1079")){
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }else{
            if (QuickSettings.getInstance().isHideWhenScreenOff()){
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }else{
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        setContentView(R.layout.promotiondialog);
        setCanceledOnTouchOutside(false);

        // getContext() returns the dialog's themed context, so the views created with it below
        // pick up the dialog theme.
        context = getContext();

        titleLayout = findViewById(R.id.titlelayout);
        textLayout = findViewById(R.id.textlayout);
        imageLayout = findViewById(R.id.imagelayout);
        buttonLayout = findViewById(R.id.buttonlayout);

        rootView = findViewById(R.id.rootview);

        //init title
        TextView titleTextView = new TextView(context);
        // Title and body are plain TextViews added at runtime; 20 and 16 are sp sizes, the default
        // unit of setTextSize(float).
        titleTextView.setTextSize(20);
        titleTextView.setTextColor(context.getResources().getColor(R.color.search_dialog_name_color));
        titleTextView.setText(promotion.title);
        titleLayout.addView(titleTextView);

        //init text
        TextView textTextView = new TextView(context);
        textTextView.setTextSize(16);
        textTextView.setTextColor(context.getResources().getColor(R.color.color_cancel_it));
        textTextView.setText(promotion.text);
        textLayout.addView(textTextView);

        //init image
        if (promotion.imagePath == null) {
            // A null imagePath hides the picture area; any other value makes the picture come from
            // the path saved under the "pngPath" preference, not from imagePath itself.
            imageLayout.setVisibility(View.GONE);
        } else {
            imageLayout.setVisibility(View.VISIBLE);
            String pngPath = PreferenceHelper.getString("pngPath", "");
            if (TextUtils.isEmpty(pngPath)) {
                // The picture was not saved: the promotion shows without it, buttons and all.
                imageLayout.setVisibility(View.GONE);
            }
            Bitmap bitmap = BitmapUtils.loadBitmap(pngPath);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The picture is scaled to a fixed 284dp width with its aspect ratio kept: a
                // 600x400 bitmap gives rate 0.667, so h is two thirds of w.
                float rate = 1.0f * height / width;
                int w = DensityUtil.dip2px(context, 284);
                int h = (int) (rate * w);
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmap);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                imageLayout.addView(imageView);
            }
        }

        //init button
        int buttonPadding = DensityUtil.dip2px(context, 8);
        // One Button is made per entry, in list order; an empty list leaves buttonLayout empty.
        final ArrayList<PromotionButton> buttons = promotion.buttons;

        for (int i = 0; i < buttons.size(); i++) {
            Button button = new Button(context);
            final PromotionButton promotionButton = buttons.get(i);
            button.setText(promotionButton.text);
            button.setBackgroundResource(R.drawable.ripple_rectangle_fillet_corner);
            button.setTextSize(14);
            // buttonPadding is 8dp in pixels; it pads every side of each button and, with exactly
            // two buttons, also forms the gap between them.
            button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
            // actionType 0 (close) gets the cancel color; every other type gets the confirm color.
            if (promotionButton.actionType == 0) {
                button.setTextColor(context.getResources().getColor(R.color.color_cancel_it));
            } else {
                button.setTextColor(context.getResources().getColor(R.color.color_i_know_it));
            }

            // promotionButton is a final local, so each listener keeps the entry from its own loop
            // iteration.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Types 1 to 5 count as a confirm and record a campaign_push event; type 0 and
                    // unknown types do not.
                    if (promotionButton.actionType == 1 || promotionButton.actionType == 2
                            || promotionButton.actionType == 3 || promotionButton.actionType == 5
                            || promotionButton.actionType == 4) {
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("type", "campagin_confirm_clk");
                        StatsAgent.onEvent(context, "campaign_push", param);
                    }
                    // Type 0 only reports btn_close and dismisses; the report thread runs on its
                    // own, so dismissing does not wait for it.
                    if (promotionButton.actionType == 0) {
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_close").start();
                        }
                        dismiss();
                    }
                    else if (promotionButton.actionType == 1) {
                        // Type 1 reports btn_open before checking the package, so an empty
                        // packageName still sends the report but then returns without dismissing,
                        // leaving the dialog open. Otherwise the ACTION_CLOSE_TOUCH broadcast goes
                        // out before the app is opened.
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_open").start();
                        }
                        if (promotionButton.packageName.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
                        context.sendBroadcast(intent);
                        openApp(promotionButton.packageName, promotionButton.extra, promotionButton.fallbackUrl);
                    }
                    else if (promotionButton.actionType == 2) {
                        // Type 2 sends the close broadcast even before the report, then always
                        // reaches openUrl and the final dismiss.
                        Intent closeIntent = new Intent();
                        closeIntent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
                        context.sendBroadcast(closeIntent);
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_open").start();
                        }
                        openUrl(promotionButton.url);
                    } else if (promotionButton.actionType == 3) {
                        // Type 3 also broadcasts first; with an empty packageName it returns after
                        // the broadcast and report, so the dialog stays open.
                        Intent closeIntent = new Intent();
                        closeIntent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
                        context.sendBroadcast(closeIntent);
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_open").start();
                        }
                        if (promotionButton.packageName.isEmpty()) {
                            return;
                        }
                        openMarketPage(promotionButton.packageName);
                    } else if (promotionButton.actionType == 5) {
                        // Type 5 uses a non-empty packageName only as a gate. The package itself
                        // is not used, and the activity started is always ClientMainActivity, in a
                        // new task, which a non-activity context requires.
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_open").start();
                        }
                        if (promotionButton.packageName.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
                        context.sendBroadcast(intent);
                        try {
                            Intent clientIntent = new Intent(context, ClientMainActivity.class);
                            clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(clientIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorLogger.log(logTag, e);
                        }

                    } else if (promotionButton.actionType == 4) {
                        // Type 4 needs both className and packageName non-empty and starts that
                        // exact component.
                        if (NetworkUtils.isNetworkAvailable(context)) {
                            new ClickReportThread(PromotionDialog.this, "btn_open").start();
                        }
                        if (promotionButton.className.isEmpty() || promotionButton.packageName.isEmpty()) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
                        context.sendBroadcast(intent);
                        startComponent(promotionButton.packageName, promotionButton.className);
                    } else {
                        // Unknown action types only close the dialog.
                        dismiss();
                    }
                    // Reached by every branch that did not return early, so each completed action
                    // also closes the dialog.
                    dismiss();
                }
            });
            // The 64dp minimum width keeps short labels from producing narrow buttons.
            button.setMinimumWidth(DensityUtil.dip2px(context, 64));
            buttonLayout.addView(button);
            // With exactly two buttons, the first gets a right margin of buttonPadding (8dp) as
            // the gap between them.
            if (i == 0 && buttons.size() == 2) {
                // Read after addView, because the LinearLayout parent supplies
                // LinearLayout.LayoutParams on addView; before that the button has none.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                if (params != null) {
                    params.setMargins(0, 0, buttonPadding, 0);
                    button.setLayoutParams(params);
                }
            }
        }

        // The root height is worked out once after the first layout pass, when the four sections
        // have measured heights. The listener removes itself first so later layouts do not run it
        // again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                // The sum of the four section heights plus 88dp: with sections of 60, 120, 0
                // (hidden picture) and 48 px, and dip2px turning 88dp into 176 px, height becomes
                // 404 px.
                params.height = titleLayout.getHeight() + textLayout.getHeight() +
                        imageLayout.getHeight() + buttonLayout.getHeight() + DensityUtil.dip2px(context, 88);
            }
        });
        // The impression event is recorded once per onCreate, before layout and before any button
        // can be clicked.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("type", "campagin_page_impresson");
        StatsAgent.onEvent(context, "campaign_push", param);
    }

    /**
     * Starts the named activity with action MAIN in a new task; a missing or non-exported
     * component throws, which is caught and logged so the click handler still reaches dismiss.
     */
    protected void startComponent(final String packageName, final String className) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(packageName, className));
        try {
            this.context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log(logTag, ex);
        }
    }

    /**
     * Launches the package's launcher activity, or opens fallbackUrl with VIEW when the package
     * has no launch intent (for example when it is not installed) or when the lookup throws.
     */
    protected void openApp(final String packageName, final String extra, final String fallbackUrl) {
        final PackageManager packageManager = this.context.getPackageManager();
        Intent launchIntent;
        try {
            launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                launchIntent = new Intent();
                launchIntent.setAction("android.intent.action.VIEW");
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.setData(Uri.parse(fallbackUrl));
            } else {
                // setFlags replaces any flags already on the launch intent; these bring an
                // existing task forward and clear activities above the target.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }

        } catch (Exception ex) {
            // The catch builds the same fallback VIEW intent as the no-launch-intent case.
            launchIntent = new Intent();
            launchIntent.setAction("android.intent.action.VIEW");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setData(Uri.parse(fallbackUrl));
            ErrorLogger.log(logTag, ex);
        }

        // Whichever intent was built, a failure to start it, such as no handler for the URL, is
        // logged rather than thrown.
        try {
            this.context.startActivity(launchIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log(logTag, ex);
        }
    }

    /**
     * Opens url in whatever handles VIEW for it, in a new task because the dialog's context need
     * not be an activity.
     */
    protected void openUrl(String url) {
        final Uri data = Uri.parse(url);
        final Intent intent = new Intent("android.intent.action.VIEW", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log(logTag, ex);
        }
    }

    /**
     * Opens the store page for packageName through the market scheme; if no app handles market
     * URIs the start throws and is only logged, with no web fallback.
     */
    protected void openMarketPage(final String packageName) {
        final Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.log(logTag, ex);
        }
    }

}
