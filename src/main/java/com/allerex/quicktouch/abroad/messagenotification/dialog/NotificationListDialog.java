/*
 * Shows the captured notifications kept in the shared EasyTouchService.messageList as a 305dp-wide
 * list dialog. The list height and divider lines follow the list size. Messages can be opened by
 * tapping, swiped away one at a time, or cleared together. The adapter wraps that same shared
 * list, so removals through either the adapter or the service list show up after
 * notifyDataSetChanged. While the dialog is visible the floating button stays hidden. A receiver
 * registered between onStart and onStop refreshes the list when notifications are captured or
 * cancelled, and the button is shown again in onStop.
 */
package com.allerex.quicktouch.abroad.messagenotification.dialog;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout.LayoutParams;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.adapter.NotificationAdapter;
import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.allerex.quicktouch.abroad.util.DensityUtil;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.HomeKeyDismissDialog;
import com.allerex.quicktouch.abroad.ui.SlideListView;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * 
 * 通知消息列表弹窗
 * 
 */
public class NotificationListDialog extends HomeKeyDismissDialog implements
		OnClickListener, OnItemClickListener {
	private static final String TAG = NotificationListDialog.class
			.getSimpleName();
	private Context context;
	private View rootView, clearButton, backButton;
	private View topLine, bottomLine;
	private SlideListView listView;
	/**
	 * Fixed list heights in pixels, computed in onCreate from 268dp and 412dp.
	 */
	private int collapsedHeight, expandedHeight;

	private NotificationAdapter adapter;

	private NotificationListDialog(Context context) {
		super(context, R.style.NoticeDialog);
		this.context = context;

	}

	public static void open(Context context) {
		NotificationListDialog openDialog = new NotificationListDialog(context);
		openDialog.show();
	}

	/**
	 * 更新List的高度,判断是否要显示topline和bottomline
	 */
	public void updateListLayout() {
		if (EasyTouchService.messageList != null) {
			if (EasyTouchService.messageList.size() > 3) {
				if (EasyTouchService.messageList.size() >= 5) {
					LayoutParams params = (LayoutParams) listView
							.getLayoutParams();
					params.height = expandedHeight;
					listView.setLayoutParams(params);
					listView.invalidate();
				} else {
					LayoutParams params = (LayoutParams) listView
							.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					listView.setLayoutParams(params);
					listView.invalidate();
				}

			} else {
				LayoutParams params = (LayoutParams) listView
						.getLayoutParams();
				params.height = collapsedHeight;
				listView.setLayoutParams(params);
				listView.invalidate();
			}
		} else {
			LayoutParams params = (LayoutParams) listView.getLayoutParams();
			params.height = collapsedHeight;
			listView.setLayoutParams(params);
			listView.invalidate();
		}

		if (EasyTouchService.messageList != null
				&& EasyTouchService.messageList.size() <= 5) {
			bottomLine.setVisibility(View.GONE);
			topLine.setVisibility(View.GONE);
		} else {
			bottomLine.setVisibility(View.VISIBLE);
			topLine.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// A tap on the root layout itself, outside the child controls, closes the dialog.
		if (id == rootView.getId()) {
			dismiss();
		} else {
			switch (id) {
			// 清空通知栏
			case R.id.btn_clear:
				// Clears the shared service list, not a copy, then broadcasts the remove-all
				// command before closing.
				EasyTouchService.messageList.clear();
				adapter.notifyDataSetChanged();
				// 发出取消消息通知的广播事件
				Intent removeNotifyIntent = new Intent(
						"com.allerex.quicktouch.abroad.command_removeall_notification");
				context.sendBroadcast(removeNotifyIntent);
				dismiss();
				break;

			case R.id.btn_back:
				dismiss();
				break;
			default:
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (QuickSettings.isHideWhenScreenOff()) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		} else {
			getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		rootView = View.inflate(context, R.layout.notification_listview, null);
		setContentView(rootView);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = DensityUtil.dip2px(getContext(), 305);
		getWindow().setAttributes(params);

		setCanceledOnTouchOutside(true);

		collapsedHeight = DensityUtil.dip2px(context, 268);
		expandedHeight = DensityUtil.dip2px(context, 412);

		listView = findViewById(R.id.notification_listview);
		clearButton = findViewById(R.id.btn_clear);
		backButton = findViewById(R.id.btn_back);
		topLine = findViewById(R.id.topline);
		bottomLine = findViewById(R.id.bottomline);

		// Runs before the adapter is attached; the rule reads only the shared list's size.
		updateListLayout();

		adapter = new NotificationAdapter(context,
				EasyTouchService.messageList);
		listView.setAdapter(adapter);

		rootView.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		listView.setOnDismissCallback(new SlideListView.OnDismissCallback() {

			@Override
			public void onDismiss(int position) {
				// The position from the swipe is bounds-checked before removal, and the dialog
				// closes once the last message is swiped away.
				if (adapter.getCount() > position && position >= 0) {
					adapter.messages.remove(position);
					adapter.notifyDataSetChanged();
				}

				updateListLayout();
				if (adapter.getCount() == 0) {
					dismiss();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NotificationAdapter adapter = (NotificationAdapter) parent.getAdapter();
		EasyTouchMessage bean = (EasyTouchMessage) adapter.getItem(position);
		// 跳转到通知消息对应的Activity
		if (bean != null && bean.pendingIntent != null) {
			/** PushTheme通知定制: 先取消对应的系统通知 */
			try {
				// For messages tagged go_pushtheme, the matching system notification is cancelled
				// before its intent is sent.
				if ("go_pushtheme".equals(bean.tag)) {
					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(bean.notificationId);
				}
				// 打开事件
				bean.pendingIntent.send();
				EasyTouchService.messageList.remove(bean); // 通知列表中移除该对象
				adapter.notifyDataSetChanged();
				updateListLayout();
				dismiss();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				ErrorLogger.log(TAG, e);
			}
		}
	}

	private Handler handler = new Handler();
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both the capture and the cancel action trigger the same height update and adapter
			// refresh.
			if ("com.allerex.quicktouch.abroad.action_capture_notification"
					.equals(action)
					|| "com.allerex.quicktouch.abroad.action_cancel_notification"
							.equals(action)) {
				// The refresh runs 50 ms later on handler, not inside onReceive.
				handler.postDelayed(new Runnable() {
					public void run() {
						updateListLayout();
						adapter.notifyDataSetChanged();
					}
				}, 50);
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// With no messages the dialog closes at once; otherwise the floating button is hidden
		// while the list is shown.
		if (null != EasyTouchService.messageList
				&& EasyTouchService.messageList.size() > 0) {
			Intent intent = new Intent();
			intent.setAction(EasyTouchService.ACTION_HIDE_FLOATBUTTON);
			context.sendBroadcast(intent);
		} else {
			this.dismiss();
		}
		IntentFilter filter = new IntentFilter(
				"com.allerex.quicktouch.abroad.action_capture_notification");
		filter.addAction("com.allerex.quicktouch.abroad.action_cancel_notification");
		// Registered on every start and paired with the unregister in onStop.
		this.context.registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Intent intent = new Intent();
		intent.setAction(EasyTouchService.ACTION_SHOW_FLOATBUTTON);
		// force_show 1 asks for the floating button to come back after it was hidden in onStart.
		intent.putExtra("force_show", 1);
		this.context.sendBroadcast(intent);
		this.context.unregisterReceiver(receiver);
	}

}
