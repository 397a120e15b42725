/*
 * Shows a dialog-style screen that lets the user choose which action a floating-button gesture
 * triggers, selected by the integer extra "type" (values 1 to 4 get their own title). onCreate
 * builds one ActionItem per entry of ActionItem.actionIds, skipping some on older Android
 * versions, and shows them in a grid through ActionAdapter. A tap saves the chosen item with
 * QuickSettings and closes the screen. When started with "from_where" set to 1, it runs a guide
 * sequence instead: it listens for close broadcasts and points a GuideOverlay at the grid. It then
 * swaps to ActionDescAdapter for a moment, swaps back and finishes, and onDestroy undoes all of
 * this guide-only setup.
 */
package com.calbevex.easytouch.ui350;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.guide.GuideOverlay;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.NoScrollGridView21;
import com.calbevex.easytouch.AllAppsDialog;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.adapter.SimpleListAdapter;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.util.StringUtil;

import java.util.ArrayList;

public class GestureSelectActivity350 extends BaseActivity {

	private static final String TAG = GestureSelectActivity350.class
			.getSimpleName();
	/**
	 * Gesture type from the "type" extra; it is stamped on every ActionItem and passed to the app
	 * picker and to QuickSettings.getClickAction.
	 */
	private int gestureType;
	NoScrollGridView21 gridView;
	ArrayList<ActionItem> actions;
	private GestureSelectActivity350 self;
	private LinearLayout selectAppLayout;
	private ImageView newLabel;
	/**
	 * Set only in guide mode (fromWhere == 1), which is also the only case in which onDestroy uses
	 * it.
	 */
	GuideOverlay guideManager;
	/**
	 * 1 means the screen was opened by the guide; any other value gives the plain picker.
	 */
	int fromWhere = 0;

	/**
	 * Created on the main thread, so every guide step posted to it runs on the UI thread;
	 * onDestroy clears its queue.
	 */
	Handler handler = new Handler();

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 11 and later, a touch outside the window closes the screen like the close button
		// does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(true);
		}
		setContentView(R.layout.activity_gesture_select_3_5);

		self = this;
		selectAppLayout = (LinearLayout) findViewById(R.id.ll_select_app);
		newLabel = (ImageView) findViewById(R.id.iv_new_label);
		// The badge beside the app picker stays visible until the "action_open_app" flag has been
		// set to true.
		if (!PreferenceHelper.getBoolean("action_open_app", false)) {
			newLabel.setVisibility(View.VISIBLE);
		}
		View rootView = findViewById(R.id.app);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		selectAppLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the app list for the current gesture type, so an app can be bound instead
				// of a built-in action.
				AllAppsDialog.showAllApps(self, gestureType);
			}
		});

		String model = android.os.Build.MODEL;

		Intent intent = getIntent();
		int type = intent.getIntExtra("type", 0);
		gestureType = type;
		String title = null;
		// Types other than 1 to 4 leave title null, which setText later shows as empty text.
		switch (type) {
		case 1:
			title = getString(R.string.title_custom_action_choose_click);
			break;
		case 2:
			title = getString(R.string.title_custom_action_choose_double_click);
			break;
		case 3:
			title = getString(R.string.title_custom_action_choose_long_click);
			break;
		case 4:
			title = getString(R.string.title_custom_action_choose_three_click);
			break;

		}
		fromWhere = intent.getIntExtra("from_where", 0);
		// Guide-only setup: the flag, the receiver and the overlay are all released again in
		// onDestroy under the same check.
		if (fromWhere == 1) {
			EasyTouchSettings.guideEditing = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calbevex.easytouch.guide.edit.guesture");
			filter.addAction("com.calbevex.easytouch.guide.activity.close");
			filter.addAction("com.calbevex.easytouch.action.finish");
			registerReceiver(closeReceiver, filter);
			guideManager = GuideOverlay.getInstance();
			// On one specific device model in guide mode, the window is stretched to full height
			// while keeping its content width.
			if (!TextUtils.isEmpty(model)
					&& model.equalsIgnoreCase("HUAWEI MT1-T00")) {
				getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.MATCH_PARENT);
			}

		}

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(title);

		View closeButton = findViewById(R.id.bt_main_panel_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		int[] actionIds = ActionItem.actionIds;
		actions = new ArrayList<ActionItem>();
		int len = actionIds.length;
		// The index i, not the action id, decides the version filter, so these checks depend on
		// the order of ActionItem.actionIds.
		for (int i = 0; i < len; i++) {
			// not supported below 4.0
			if (i == 4 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				continue;
			}
			// not supported below 5.0
			if ((i == 15 || i == 16) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				continue;
			}
			ActionItem actionItem = new ActionItem();
			actionItem.type = type;
			actionItem.actionId = actionIds[i];
			actions.add(actionItem);
		}
		
		gridView = (NoScrollGridView21) findViewById(R.id.lv_custom_action);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ActionItem action = (ActionItem) parent
						.getItemAtPosition(position);
				// The action already bound to this gesture; the "new" flags below are set only
				// when the choice really changes.
				ActionItem origin = QuickSettings.getClickAction(gestureType);
				if (origin.actionId != action.actionId) {
					// Setting one of these flags to true hides that action's "new" badge the next
					// time the grid is drawn, since both adapters show the badge while the flag is
					// false.
					switch (action.actionId) {
					case ActionItem.ACTION_SCREENSHOT:
						PreferenceHelper.putBoolean(
								"actionNoRootShotScreen", true);
						break;
					case ActionItem.ACTION_POWER:
						PreferenceHelper.putBoolean("actionNoRootPower",
								true);
						break;
					case ActionItem.ACTION_NOTIFICATIONS:
						PreferenceHelper.putBoolean("action_notify", true);
						break;
					case ActionItem.ACTION_SEARCH:
						PreferenceHelper.putBoolean("action_search", true);
						break;
					}

					switch (gestureType) {
					case 1:

						break;
					case 2:

						break;
					case 3:

						break;
					case 4:

						break;
					}
				}
				Analytics.onEvent(getApplicationContext(), "change_gestures");
				// Saved even when the same action is picked again; the item carries the gesture
				// type that was stamped on it in onCreate.
				QuickSettings.saveClickAction(action);
				GestureSelectActivity350.this.finish();
			}

		});
		if (fromWhere == 1) {
			// guide mode: point at an item, briefly show the descriptions, then close
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// If the guide was dismissed meanwhile, the screen closes, and each
							// later step repeats this check.
							if (!EasyTouchSettings.isGuideShowing) {
								finish();
							}
							if (fromWhere == 1) {
								final GestureSelectActivity350 activity = GestureSelectActivity350.this;
								int itemHeight = 0;
								ActionAdapter adapter = (ActionAdapter) gridView
										.getAdapter();
								if (adapter != null) {
									// The height of the first cell, measured unconstrained, stands
									// in for the row height; it stays 0 if no adapter is set yet.
									View v = adapter.getView(0, null, gridView);
									v.measure(0, 0);
									itemHeight = v.getMeasuredHeight();
								}

								int[] outLocation = new int[2];
								gridView.getLocationInWindow(outLocation);
								// The pointer x lands on the middle of the left half of the grid:
								// with the grid at x 40 and 600 wide, realWidth is 300 and startX
								// is 150 + 40 = 190.
								int realWidth = (gridView.getWidth()) / 2;
								final int startX = realWidth / 2
										+ outLocation[0];
								final int startY = outLocation[1];
								// The pointer y lands halfway down the second row: with the top at
								// 200 and a 120 px cell, endY is 200 + 180 = 380.
								final int endY = startY + itemHeight * 3 / 2;
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (!EasyTouchSettings.isGuideShowing) {
											finish();
											return;
										}
										// Guide timeline: 500 ms after layout the overlay is
										// shown, then the grid shows descriptions for 1000 ms,
										// then the plain items for 1200 ms, and then the screen
										// finishes.
										GuideOverlay.GuideCallback callback = new GuideOverlay.GuideCallback() {

											@Override
											public void onFinish() {
												if (!EasyTouchSettings.isGuideShowing) {
													finish();
													return;
												}
												// The description adapter reuses the same actions
												// list, so only the cell rendering changes, not the
												// items.
												ActionDescAdapter descAdapter = new ActionDescAdapter(
														actions);
												gridView.setAdapter(descAdapter);
												gridView.invalidate();
												handler.postDelayed(
														new Runnable() {
															@Override
															public void run() {
																ActionAdapter adapter = new ActionAdapter(
																		actions);
																gridView.setAdapter(adapter);
																gridView.invalidate();

																handler.postDelayed(
																		new Runnable() {
																			@Override
																			public void run() {
																				finish();
																			}
																		}, 1200);

															}
														}, 1000);
											}
										};
										guideManager.show(activity, gridView,
												startX, endY, true, 1000,
												callback);
									}
								}, 500);
							}
							gridView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}

		// Set after the layout listener is added but still within onCreate, so the adapter is in
		// place when the first layout pass runs the listener.
		ActionAdapter adapter = new ActionAdapter(actions);
		gridView.setAdapter(adapter);

		// On API 10 and below the grid height is set explicitly from the measured items.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			adjustGridHeight();
			gridView.invalidate();
		}
	}

	// sets the grid height to one item height per two items
	private void adjustGridHeight() {
		ActionAdapter listAdapter = (ActionAdapter) gridView.getAdapter();
		if (listAdapter == null || gridView.getLayoutParams() == null) {
			return;
		}
		int h = 0;
		int cnt = listAdapter.getCount();
		// With 6 items, i takes 0, 2 and 4, so h becomes three cell heights; with 0 or 1 items the
		// loop does not run and the height becomes 0.
		for (int i = 0; i < cnt - 1; i += 2) {
			View listItem = listAdapter.getView(0, null, gridView);
			listItem.measure(0, 0);
			h += listItem.getMeasuredHeight();
		}

		android.view.ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
		layoutParams.height = h;
		gridView.setLayoutParams(layoutParams);
	}

	/**
	 * Registered only in guide mode; the guide close broadcast and the general finish broadcast
	 * both close this screen.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.calbevex.easytouch.guide.edit.guesture"
						.equals(action)) {

				} else if ("com.calbevex.easytouch.guide.activity.close".equals(action)) {
					finish();
				}  else if ("com.calbevex.easytouch.action.finish"
						.equals(action)) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Everything in this block was created only when fromWhere is 1, so the plain picker has
		// nothing to release.
		if (fromWhere == 1) {
			// The guide steps still queued do not outlive the screen.
			handler.removeCallbacksAndMessages(null);
			// Tells the rest of the guide that this editing step has ended, whether it finished on
			// its own or was closed.
			sendBroadcast(new Intent(
					"com.calbevex.easytouch.guide.edit.guesture.complete"));
			guideManager.removeOverlay();
			EasyTouchSettings.guideEditing = false;
			// A failure to unregister is logged rather than thrown, so super.onDestroy still runs.
			try {
				unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log(TAG, e);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	final class ActionAdapter extends SimpleListAdapter<ActionItem> {

		public ActionAdapter(ArrayList<ActionItem> list) {
			super(list);
		}

		/**
		 * Every position reports the same id, the cell layout resource.
		 */
		@Override
		public long getItemId(int position) {
			return R.layout.item_gesture_select;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				// Below API 21 the cell gets a drawable background in place of the platform
				// ripple.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					convertView
							.setBackgroundResource(R.drawable.ripple_colorbg_rectangle);
				}
			}
			Context context = parent.getContext();
			ActionItem action = (ActionItem) getItem(position);
			TextView tv_name = convertView
					.findViewById(R.id.tv_name);
			ImageView iv_icon = convertView
					.findViewById(R.id.iv_icon);
			TextView tv_tips = convertView
					.findViewById(R.id.tv_desc);
			ImageView iv_new_label = convertView
					.findViewById(R.id.iv_new_label);
			iv_new_label.setVisibility(View.GONE);
			// An action id of -1 marks an empty slot: name and icon are hidden and the cell can no
			// longer be clicked.
			if (action.actionId == -1) {
				tv_name.setVisibility(View.GONE);
				iv_icon.setVisibility(View.GONE);
				convertView.setClickable(false);
				convertView.setOnClickListener(null);
				convertView.setEnabled(false);
			} else if (action.actionId == ActionItem.ACTION_NONE) {
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(R.string.none);
			} else if (action.actionId == ActionItem.ACTION_NOTIFICATIONS) {
				boolean showed = PreferenceHelper.getBoolean("action_notify",
						false);
				if (!showed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
			} else if (action.actionId == ActionItem.ACTION_SEARCH) {
				boolean showed = PreferenceHelper.getBoolean("action_search",
						false);
				if (!showed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
			} else {
				// Both badge checks run for every other action, but each shows the badge only for
				// its own action id and only while its flag is still false.
				boolean shotScreenNoRootShowed = PreferenceHelper
						.getBoolean("actionNoRootShotScreen", false);
				if (action.actionId == ActionItem.ACTION_SCREENSHOT
						&& !shotScreenNoRootShowed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}

				boolean powerNoRootShowed = PreferenceHelper.getBoolean(
						"actionNoRootPower", false);
				if (action.actionId == ActionItem.ACTION_POWER
						&& !powerNoRootShowed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
				// The description line is shown only when the text is not empty; otherwise it is
				// removed from the layout.
				String desc = ActionItem.getDescription(context,
						action.actionId);
				if (!StringUtil.isEmpty(desc)) {
					tv_tips.setText(desc);
					tv_tips.setVisibility(View.VISIBLE);
				} else {
					tv_tips.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}

	/**
	 * Same cell layout as ActionAdapter, used during the guide pause; it inflates cells itself
	 * and, unlike ActionAdapter, also handles the favourites panel and open-app actions.
	 */
	final class ActionDescAdapter extends SimpleListAdapter<ActionItem> {

		public ActionDescAdapter(ArrayList<ActionItem> list) {
			super(list);
		}

		@Override
		public long getItemId(int position) {
			return R.layout.item_gesture_select;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					convertView
							.setBackgroundResource(R.drawable.ripple_colorbg_rectangle);
				}
			}
			Context context = parent.getContext();
			// Inflated without a parent, so the cell's own root layout parameters are not applied
			// here.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.item_gesture_select,
						null);
			}
			ActionItem action = (ActionItem) getItem(position);
			TextView tv_name = convertView
					.findViewById(R.id.tv_name);
			ImageView iv_icon = convertView
					.findViewById(R.id.iv_icon);
			TextView tv_tips = convertView
					.findViewById(R.id.tv_desc);
			ImageView iv_new_label = convertView
					.findViewById(R.id.iv_new_label);
			iv_new_label.setVisibility(View.GONE);
			if (action.actionId == -1) {
				tv_name.setVisibility(View.GONE);
				iv_icon.setVisibility(View.GONE);
				convertView.setClickable(false);
				convertView.setOnClickListener(null);
				convertView.setEnabled(false);
			} else if (action.actionId == ActionItem.ACTION_NONE) {
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(R.string.none);
			} else if (action.actionId == ActionItem.ACTION_FAVOR_PANEL) {
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
				String desc = ActionItem.getDescription(context,
						action.actionId);
				if (!StringUtil.isEmpty(desc)) {
					tv_tips.setText(desc);
					tv_tips.setVisibility(View.VISIBLE);
				} else {
					tv_tips.setVisibility(View.GONE);
				}
				convertView.setBackgroundResource(android.support.design.R.color.ripple_material_light);
			} else if (action.actionId == ActionItem.ACTION_NOTIFICATIONS) {
				boolean showed = PreferenceHelper.getBoolean("action_notify",
						false);
				if (!showed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
			} else if (action.actionId == ActionItem.ACTION_SEARCH) {
				boolean showed = PreferenceHelper.getBoolean("action_search",
						false);
				if (!showed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
			} else if (action.actionId == ActionItem.ACTION_OPEN_APP) {
				boolean showed = PreferenceHelper.getBoolean(
						"action_open_app", false);
				if (!showed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
			} else {
				boolean shotScreenNoRootShowed = PreferenceHelper
						.getBoolean("actionNoRootShotScreen", false);
				if (action.actionId == ActionItem.ACTION_SCREENSHOT
						&& !shotScreenNoRootShowed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}

				boolean powerNoRootShowed = PreferenceHelper.getBoolean(
						"actionNoRootPower", false);
				if (action.actionId == ActionItem.ACTION_POWER
						&& !powerNoRootShowed) {
					iv_new_label.setVisibility(View.VISIBLE);
				}
				iv_icon.setImageDrawable(action.getIcon(context));
				tv_name.setText(action.getName(context));
				String desc = ActionItem.getDescription(context,
						action.actionId);
				if (!StringUtil.isEmpty(desc)) {
					tv_tips.setText(desc);
					tv_tips.setVisibility(View.VISIBLE);
				} else {
					tv_tips.setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}
}
