/*
 * Shows a full-screen overlay dialog that guides the user through message-notification setup, in
 * one of two modes. In request mode it asks the user to enable the notification service; in
 * response mode it offers the app-notification settings page. The static entry points check the
 * platform level and service state, choose the mode, record a request state and a guideResult
 * code, size the window and show it. They also hold the single static instance. onCreate fills the
 * text and app icons and registers a receiver. Each button, Back or Home key, Home broadcast or
 * close broadcast goes through closeGuide, which saves guideResult, dismisses the dialog and
 * unregisters that receiver.
 */
package com.allerex.quicktouch.abroad.messagenotification.dialog;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.accessibility.AccessibilityGuideHelper;
import com.allerex.quicktouch.abroad.util.ResourceUtil;
import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.GuideBlankActivity;
import com.allerex.quicktouch.abroad.ui.HomeKeyDismissDialog;
import com.calbevex.easytouch.AddAppNotificationActivity;
import com.calbevex.easytouch.EasyTouchAccessibilityService;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息通知功能 开启服务和跳转到设置界面选择应用通知的GuideDialog
 * 
 */
public class NotificationGuideDialog extends HomeKeyDismissDialog implements
		OnClickListener {
	private static final String TAG = NotificationGuideDialog.class
			.getSimpleName();
	private Context context;
	/**
	 * Chosen by the static entry points, either MODE_REQUEST or MODE_RESPONSE; onCreate and
	 * onClick branch on it to pick the texts and the button actions.
	 */
	public int mode = 0;	
	private NotificationAccess notificationHelper;
	private Handler handler = new Handler();
	public static int MODE_REQUEST = 0; // 第一次请求开启消息监听服务
	public static int MODE_RESPONSE = 1; // 服务已开启提示去设置页设置需要关心的应用消息
	private Button leftButton, rightButton;
	
	/**
	 * Shared code saved by closeGuide: showGuide sets 0 for response mode and 1 for request mode,
	 * showResponseGuide sets 0, and openNotificationSettings sets 2 when it has to fall back to
	 * the request guide.
	 */
	public static int guideResult = 0;
	private TextView titleView, messageView; 

	/**
	 * The most recently created guide; entry points overwrite it, and isGuideShowing reads it.
	 */
	static NotificationGuideDialog instance;

	private NotificationGuideDialog(Context context, int mode) {
		super(context, ResourceUtil.getResourceId(context, "style", "MyDialog"));
		this.mode = mode;
		this.context = context;
		/* 在该构造函数初始化NotificationAccess Helper */
		notificationHelper = new NotificationAccess(this.context);
	}

	/**
	 * 根据系统开启Notification Service，显示一个引导Dialog提示用户开启
	 * 
	 * @param context
	 */
	public static void showGuide(Context context) {
		// Sent first so that an already registered guide's CloseReceiver closes and records itself
		// before this call replaces the static instance.
		context.sendBroadcast(new Intent("CLOSE_GUIDE_NOTIFICATION_DIALOG"));
		// From Jelly Bean MR2 on, the service counts as on only when notification access is
		// granted and the listener class is found running; older platforms check the accessibility
		// service instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			boolean isRunning = isServiceRunning(context,
					"com.allerex.quicktouch.abroad.messagenotification.service.NotifyAccessibilityForJBMR2");
			if (NotificationAccess.isNotificationAccessEnabled(context) && isRunning) {
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_RESPONSE);
				guideResult = 0;
			} else {
				NotificationAccess.setRequestState(context, NotificationAccess.STATE_REQUESTED);
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_REQUEST);
				guideResult = 1;
			}
		} else {
			if (AccessibilityGuideHelper.isAccessibilityServiceEnabled(context,
					context.getPackageName(), EasyTouchAccessibilityService.class.getName())) {
				// Unlike the newer-platform branch, this branch also marks the guide handled
				// before showing response mode.
				NotificationAccess.markGuideHandled(context);
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_RESPONSE);
				guideResult = 0;
			} else {
				NotificationAccess.setRequestState(context, NotificationAccess.STATE_REQUESTED);
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_REQUEST);
				guideResult = 1;
			}
		}
		// Sizing uses the attributes object of the not-yet-shown window, so it runs before show.
		fitToScreen(context, instance.getWindow().getAttributes(), instance);
		instance.show();
	}

	private static void fitToScreen(Context context,
			WindowManager.LayoutParams lp, Dialog guideDialog) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		final Rect visibleDisplayFrame = new Rect();
		guideDialog
				.getWindow()
				.getDecorView()
				.getWindowVisibleDisplayFrame(visibleDisplayFrame);
		// Fills the screen below the visible frame's top edge; for example, a 1920-pixel-high
		// display whose visible frame starts at 72 gives a window 1848 pixels high.
		lp.height = dm.heightPixels - visibleDisplayFrame.top;
		lp.width = dm.widthPixels;
	}

	public static boolean isGuideShowing() {
		return instance != null && instance.isShowing();
	}

	/**
	 * 判断后台service是否开启，来判断无障碍或辅助服务是否可用
	 * 
	 * @param context
	 * @param className
	 */
	public static boolean isServiceRunning(Context context, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(200);

		if (!(serviceList.size() > 0)) {
			return false;
		}

		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().toString()
					.equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 服务已开启时，显示引导Dialog提示用户去设置需要关心的应用消息
	 * 
	 * @param context
	 */
	public static void showResponseGuide(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			int result = NotificationAccess
					.checkAccessState(context);
			// The guide shows only when checkAccessState returns 2; any other result shows nothing.
			if (result == NotificationAccess.STATE_GRANTED) { // 设置在 Jellybean MR2 需要
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_RESPONSE);
			} else {
				return;
			}
		} else {
			NotificationAccess.markGuideHandled(context);
			instance = new NotificationGuideDialog(context,
					NotificationGuideDialog.MODE_RESPONSE);
		}
		guideResult = 0;
		fitToScreen(context, instance.getWindow().getAttributes(), instance);
		instance.show();
	}

	/**
	 * 服务已开启时跳转到通知应用设置页，否则显示开启服务的引导Dialog
	 * 
	 * @param context
	 */
	public static void openNotificationSettings(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			boolean isRunning = isServiceRunning(context,
					"com.allerex.quicktouch.abroad.messagenotification.service.NotifyAccessibilityForJBMR2");
			if (NotificationAccess.isNotificationAccessEnabled(context) && isRunning) {
				/* 跳转到通知设置页面 */
				Intent intent = new Intent(context,
						AddAppNotificationActivity.class);
				// NEW_TASK is set because the context passed in need not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else { // 服务未开启跳转到Dialog引导
				NotificationAccess.setRequestState(context, NotificationAccess.STATE_REQUESTED);
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_REQUEST);

				fitToScreen(context, instance.getWindow().getAttributes(), instance);
				instance.show();
				guideResult = 2;
			}
		} else {
			if (AccessibilityGuideHelper.isAccessibilityServiceEnabled(context,
					context.getPackageName(), EasyTouchAccessibilityService.class.getName())) {
				/* 跳转到通知设置页面 */
				Intent intent = new Intent(context,
						AddAppNotificationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else { // 服务未开启跳转到Dialog引导
				NotificationAccess.setRequestState(context, NotificationAccess.STATE_REQUESTED);
				instance = new NotificationGuideDialog(context,
						NotificationGuideDialog.MODE_REQUEST);

				fitToScreen(context, instance.getWindow().getAttributes(), instance);
				instance.show();
				guideResult = 2;
			}
		}
	}

	/**
	 * Every close path ends here, so the saved result is the code set by whichever entry point
	 * created this dialog.
	 */
	private void closeGuide() {
		// 先记录对话框上次的状态并关闭之
		NotificationAccess.saveGuideResult(context, guideResult);
		this.dismiss();
		try {
			// unregisterReceiver throws if the receiver is not registered, for example when a Back
			// key and a Home broadcast both reach this method; the exception is logged and
			// ignored.
			context.unregisterReceiver(closeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(TAG, e);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_guide_left:
			// Left button: in request mode it declines and marks the guide handled; in response
			// mode it closes the floating touch view, then opens the app-notification settings.
			if (mode == MODE_REQUEST) {
				NotificationAccess.markGuideHandled(context);
			} else { // 点击去设置app通知
						// 先关闭FloatView
				Intent intent = new Intent();
				intent.setAction(EasyTouchService.ACTION_CLOSE_TOUCH);
				context.sendBroadcast(intent);
				// 跳转到通知app设置页面
				Intent intentNotify = new Intent(context,
						AddAppNotificationActivity.class);
				intentNotify.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentNotify);
			}
			closeGuide();
			break;
		case R.id.btn_guide_right:
			// Right button: in request mode it starts the intermediate activity that leads to
			// enabling the service; in response mode it reopens the floating touch view and marks
			// the guide handled without navigating.
			if (mode == MODE_REQUEST) {				
				GuideBlankActivity.start(context, 20);
			} else { // 设置通知应用，不跳转
				Intent intent = new Intent(EasyTouchService.ACTION_OPEN_TOUCH);
				context.sendBroadcast(intent);
				NotificationAccess.markGuideHandled(context);
			}
			closeGuide();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(
				R.drawable.transparent);
		Window window = getWindow();
		// The window type follows the hide-when-screen-off setting.
		window.setType(
				QuickSettings.isHideWhenScreenOff() ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setContentView(R.layout.dialog_guide_nofication_setting_layout);
		titleView = findViewById(R.id.tv_guide_title);
		messageView = findViewById(R.id.tv_guide_message_content);
		leftButton = findViewById(R.id.btn_guide_left);
		leftButton.setOnClickListener(this);
		rightButton = findViewById(R.id.btn_guide_right);
		rightButton.setOnClickListener(this);
		if (mode == MODE_REQUEST) {
			titleView
					.setText(R.string.str_guide_notification_request_title);
			String requestMessage = this.context
					.getString(R.string.str_guide_notification_request_content1);
			messageView.setText(requestMessage);
			leftButton.setText(R.string.updatedialog_no);
			rightButton.setText(R.string.text_autostart_dialog_btn_goset);
		} else {
			titleView
					.setText(R.string.str_guide_notification_response_title);
			messageView.setText(R.string.str_guide_notification_response_content);
			leftButton.setText(R.string.str_guide_notification_goto_modify);
			rightButton.setText(R.string.str_guide_notification_not_modify);
		}

		ArrayList<String> list = NotificationAppFilter.getNotifyApps(this.context);
		// When the messaging app is among the watched apps, the contacts, dialer and PIM packages
		// are dropped from the icon row.
		if (list.size() > 0) {
			if (NotificationAppFilter.containsApp(
					this.context.getApplicationContext(), "com.android.mms")) {
				String exclude = "com.android.contacts,com.android.dialer,com.lewa.PIM";
				String[] array = exclude.split("\\,");
				for (String app : array) {
					if (!TextUtils.isEmpty(app))
						list.remove(app);
				}
			}
		}

		PackageManager pm = this.context.getPackageManager();
		String packageName = this.context.getPackageName();
		Resources resources = this.context.getResources();
		if (list.size() > 0) {
			Drawable appIcon = null;
			// At most four app icons are shown, in views looked up by name as iv_app_icon_1 to
			// iv_app_icon_4; a package whose icon cannot be loaded leaves its slot unchanged.
			int count = list.size() > 4 ? 4 : list.size();
			for (int i = 0; i < count; i++) {
				ImageView imageView = findViewById(resources
						.getIdentifier("iv_app_icon_" + (i + 1), "id",
								packageName));
				String app = list.get(i);
				try {
					appIcon = pm.getApplicationIcon(app);
				} catch (Exception e) {
					ErrorLogger.log(TAG, e);
					appIcon = null;
				}
				if (appIcon != null) {
					imageView.setImageDrawable(appIcon);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			// With five or more apps the next slot gets the "more" icon; for example, seven apps
			// fill slots 1 to 4 with app icons and slot 5 with "more".
			if (list.size() >= 5) {
				ImageView imageView = findViewById(resources
						.getIdentifier("iv_app_icon_" + (count + 1), "id",
								packageName));
				imageView.setImageResource(R.drawable.notification_more);
				imageView.setVisibility(View.VISIBLE);
			}
		} else {
			// With no watched apps, the first slot shows only the "more" icon.
			ImageView imageView = findViewById(R.id.iv_app_icon_1);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.notification_more);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction("CLOSE_GUIDE_NOTIFICATION_DIALOG");
		closeReceiver = new CloseReceiver();
		// The receiver is registered on the outer context, not the dialog, and closeGuide
		// unregisters it from that same context.
		this.context.registerReceiver(closeReceiver, filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home close the guide and save its result, and the key event is still passed on
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			closeGuide();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 若用户按HOME键退出，关闭对话框
	 */
	private CloseReceiver closeReceiver;

	/**
	 * Closes the guide on a system-dialogs close whose reason extra is "homekey", or on the custom
	 * close action that showGuide broadcasts; other close reasons are ignored.
	 */
	private final class CloseReceiver extends BroadcastReceiver {
		final String SYSTEM_REASON;
		final String SYSTEM_HOME_KEY;

		private CloseReceiver() {
			SYSTEM_REASON = "reason";
			SYSTEM_HOME_KEY = "homekey";
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (SYSTEM_HOME_KEY.equals(reason)) {
					//按HOME
					closeGuide();
				}
			} else if ("CLOSE_GUIDE_NOTIFICATION_DIALOG".equals(intent.getAction())) {
				closeGuide();
			}
		}
	};
}
