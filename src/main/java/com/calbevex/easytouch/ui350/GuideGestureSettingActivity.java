/*
 * Shows four gesture rows, each with the label of its action, and tapping one opens
 * GestureSelectActivity350 with a type of 1 to 4. Launched with from_where 1, it acts as a guide
 * step: it shows default actions, sets guideSelecting and listens for a close broadcast. Any other
 * value shows the current actions. After the first layout in guide mode it broadcasts the
 * long-click row's bounds, and the handler chains a show-end broadcast at 1200 ms and a fading
 * finish 500 ms after. onDestroy drops pending handler work and, for the guide, sends completion
 * and clears the flag.
 */
package com.calbevex.easytouch.ui350;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

public class GuideGestureSettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = GuideGestureSettingActivity.class.getSimpleName();
	RelativeLayout longClickLayout;
	/**
	 * Built on the constructing thread's looper, so posted runnables run there; every message is
	 * dropped in onDestroy.
	 */
	Handler handler = new Handler();
	/**
	 * Set from the launch intent; it is 0 when the extra is absent, and only 1 enables the guide
	 * branches.
	 */
	private int fromWhere = 0;

	public void finish() {
		super.finish();
	}

	public void onClick(View view) {
		// The type extra numbers the rows 1 to 4 in layout order; a view id matching no case
		// builds the intent but never starts it.
		Intent intent = new Intent(this.getApplicationContext(), GestureSelectActivity350.class);
		switch (view.getId()) {
			case R.id.lay_custom_action_click:
				intent.putExtra("type", 1);
				startActivity(intent);
				break;
			case R.id.lay_custom_action_double_click:
				intent.putExtra("type", 2);
				startActivity(intent);
				break;
			case R.id.lay_custom_action_long_click:
				intent.putExtra("type", 3);
				startActivity(intent);
				break;
			case R.id.lay_custom_action_three_click:
				intent.putExtra("type", 4);
				startActivity(intent);
				break;
		}
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.setContentView(R.layout.activity_gesture_setting);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		fromWhere = getIntent().getIntExtra("from_where", 0);
		findViewById(R.id.lay_custom_action_click).setOnClickListener(this);
		findViewById(R.id.lay_custom_action_double_click).setOnClickListener(this);
		longClickLayout = (RelativeLayout) findViewById(R.id.lay_custom_action_long_click);
		longClickLayout.setOnClickListener(this);
		findViewById(R.id.lay_custom_action_three_click).setOnClickListener(this);
		// Guide mode, from_where 1, sets the selecting flag and listens for the close action.
		// onDestroy clears the flag and onStop unregisters (onRestart registers again), each
		// under the same check.
		if (fromWhere == 1) {
			EasyTouchSettings.guideSelecting = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calbevex.easytouch.guide.activity.close");
			registerReceiver(closeReceiver, intentFilter);
			// Reports the long-click item's bounds to the guide, then closes once the guide has shown it
			longClickLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// guideEnabled is static shared state; when it is already off, the page
					// finishes without sending bounds and removes this listener so later layout
					// passes do not rerun it.
					if (!EasyTouchSettings.guideEnabled) {
						finish();
						longClickLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						return;
					}
					int[] location = new int[2];
					// Position is window-relative, so for a row at left 24, top 420 sized 1032 by
					// 160 the extras are 24, 420, 1032 and 160.
					longClickLayout.getLocationInWindow(location);
					int x = location[0];
					int y = location[1];
					int w = longClickLayout.getWidth();
					int h = longClickLayout.getHeight();
					Intent intent = new Intent("com.calbevex.easytouch.guide.guesture.select.item.height");
					intent.putExtra("item_x", x);
					intent.putExtra("item_y", y);
					intent.putExtra("item_width", w);
					intent.putExtra("item_height", h);
					sendBroadcast(intent);
					// The guide gets 1200 ms to show the row; guideEnabled is checked again
					// because it may have turned off while waiting.
					handler.postDelayed(new Runnable() {
						public void run() {
							if (!EasyTouchSettings.guideEnabled) {
								GuideGestureSettingActivity.this.finish();
								return;
							}
							Intent intent = new Intent("com.calbevex.easytouch.guide.guesture.select.show.end");
							GuideGestureSettingActivity.this.sendBroadcast(intent);
							handler.postDelayed(new Runnable() {
								public void run() {
									GuideGestureSettingActivity.this.finish();
									// Replaces the default exit animation with a fade; it must
									// follow finish to apply.
									GuideGestureSettingActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
								}
							}, 500);
						}
					}, 1200);
					// Removal after scheduling means a single report and a single timer chain,
					// from the first layout only.
					longClickLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The close sequence queued after the first layout does not outlive the page.
		handler.removeCallbacksAndMessages(null);
		if (fromWhere == 1) {
			// Completion goes out however the guide page ended, including the up arrow and the
			// close action.
			sendBroadcast(new Intent("com.calbevex.easytouch.guide.guesture.select.complete"));
			EasyTouchSettings.guideSelecting = false;
		}
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so a choice made in the select screen shows on return; the
		// guide shows defaults for types 1 to 4 instead of the actions now set.
		if (fromWhere == 1) {
			((TextView) findViewById(R.id.tv_action_one_click)).setText(QuickSettings.getInstance().getDefaultClickAction(1).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_double_click)).setText(QuickSettings.getInstance().getDefaultClickAction(2).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_long_click)).setText(QuickSettings.getInstance().getDefaultClickAction(3).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_three_click)).setText(QuickSettings.getInstance().getDefaultClickAction(4).getLabel(getApplicationContext()));
		} else {
			((TextView) findViewById(R.id.tv_action_one_click)).setText(QuickSettings.getInstance().getClickAction(1).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_double_click)).setText(QuickSettings.getInstance().getClickAction(2).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_long_click)).setText(QuickSettings.getInstance().getClickAction(3).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_three_click)).setText(QuickSettings.getInstance().getClickAction(4).getLabel(getApplicationContext()));
		}
	}

	/**
	 * Registered only in guide mode; it re-checks the action so other intents and null do not
	 * close the page.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.calbevex.easytouch.guide.activity.close".equals(intent.getAction())) {
					finish();
				}
			}
		}
	};

	protected void onRestart() {
		super.onRestart();
		// onStop unregistered the close receiver; a guide launch listens again on return.
		if (fromWhere == 1) {
			registerReceiver(closeReceiver, new IntentFilter("com.calbevex.easytouch.guide.activity.close"));
		}
	}

	protected void onStop() {
		if (fromWhere == 1) {
			// A receiver that is not registered makes unregisterReceiver throw
			// IllegalArgumentException; catching and logging it keeps onStop from failing before
			// super.onStop.
			try {
				unregisterReceiver(closeReceiver);
			} catch (Exception exception) {
				exception.printStackTrace();
				ErrorLogger.log(TAG, exception);
			}
		}
		super.onStop();
	}

}
