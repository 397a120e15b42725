/*
 * Lists four gesture rows with the label of the action each one runs, and opens
 * GestureSelectActivity350 with a type from 1 to 4 for the tapped row. With from_where 1 (guide
 * mode), the labels show default actions, the static guideSelecting flag is set and a close
 * receiver listens; with any other value, the current actions show. In guide mode the first layout
 * pass broadcasts the long-click row's window bounds. The shared handler then sends show-end after
 * 1200 ms and finishes the page 500 ms later. onDestroy cancels queued work and, in guide mode,
 * broadcasts completion.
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

public class GestureSettingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = GestureSettingActivity.class.getSimpleName();
	/**
	 * Read once in onCreate; a missing extra leaves 0, which is normal mode, and only 1 turns on
	 * the guide branches below.
	 */
	private int fromWhere = 0;
	RelativeLayout longClickLayout;
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and the
	 * guide timers run there; onDestroy clears all its messages.
	 */
	Handler handler = new Handler();

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View view) {
		// One intent is built per click; the type extra numbers the rows 1 single, 2 double, 3
		// long and 4 the three-click row, and any other view id starts nothing.
		Intent selectIntent = new Intent(getApplicationContext(), GestureSelectActivity350.class);
		switch (view.getId()) {
		case R.id.lay_custom_action_click:
			selectIntent.putExtra("type", 1);
			startActivity(selectIntent);
			break;
		case R.id.lay_custom_action_double_click:
			selectIntent.putExtra("type", 2);
			startActivity(selectIntent);
			break;
		case R.id.lay_custom_action_long_click:
			selectIntent.putExtra("type", 3);
			startActivity(selectIntent);
			break;
		case R.id.lay_custom_action_three_click:
			selectIntent.putExtra("type", 4);
			startActivity(selectIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_setting);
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

		// from_where 1 marks a launch from the guide. Only then is the guide flag set and the
		// close receiver registered; onDestroy and onStop undo both under the same check, and
		// onRestart registers the receiver again.
		if (fromWhere == 1) {
			EasyTouchSettings.guideSelecting = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.calbevex.easytouch.guide.activity.close");
			registerReceiver(closeReceiver, intentFilter);

			// Reports the long-click item's bounds to the guide, then closes once the guide has shown it
			longClickLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The flag is read from shared static state; if the guide was switched
							// off before layout, the page closes without reporting and drops the
							// listener so the check is not repeated.
							if(!EasyTouchSettings.guideEnabled) {
								finish();
								longClickLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								return;
							}
							final int[] position = new int[2];
							// Coordinates are relative to the window, not the screen; a row drawn
							// at left 0, top 300 with size 1080 by 144 is sent as item_x 0, item_y
							// 300, item_width 1080, item_height 144.
							longClickLayout.getLocationInWindow(position);
							int itemX = position[0];
							int itemY = position[1];
							int itemWidth = longClickLayout.getWidth();
							int itemHeight = longClickLayout.getHeight();
							Intent intent = new Intent(
									"com.calbevex.easytouch.guide.guesture.select.item.height");
							intent.putExtra("item_x", itemX);
							intent.putExtra("item_y", itemY);
							intent.putExtra("item_width", itemWidth);
							intent.putExtra("item_height", itemHeight);
							sendBroadcast(intent);
							final GestureSettingActivity activity = GestureSettingActivity.this;
							// guideEnabled is checked again after the wait, since the guide may
							// have been switched off meanwhile; from report to finish takes 1700
							// ms in all.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(!EasyTouchSettings.guideEnabled) {
										activity.finish();
										return;
									}
									Intent intent = new Intent("com.calbevex.easytouch.guide.guesture.select.show.end");
									activity.sendBroadcast(intent);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											activity.finish();
											// Called right after finish so the exit uses the fade
											// animations.
											activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
										}
									}, 500);

								}
							}, 1200);
							// Removed after everything is queued, so bounds are reported and
							// timers posted only on the first layout pass, not on later ones.
							longClickLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					});

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The close sequence queued after the first layout does not outlive the page.
		handler.removeCallbacksAndMessages(null);

		if (fromWhere == 1) {
			// Sent on every guide-mode destroy, however the page closed: timers, close action, up
			// arrow or disabled guide.
			sendBroadcast(new Intent("com.calbevex.easytouch.guide.guesture.select.complete"));
			EasyTouchSettings.guideSelecting = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Labels are set here so they refresh when the user returns from the select screen; guide
		// mode shows the defaults for types 1 to 4, normal mode the actions now set.
		if (fromWhere == 1) {
			((TextView) findViewById(R.id.tv_action_one_click))
					.setText(QuickSettings.getInstance().getDefaultClickAction(1).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_double_click))
					.setText(QuickSettings.getInstance().getDefaultClickAction(2).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_long_click))
					.setText(QuickSettings.getInstance().getDefaultClickAction(3).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_three_click))
					.setText(QuickSettings.getInstance().getDefaultClickAction(4).getLabel(getApplicationContext()));
		}else{
			((TextView) findViewById(R.id.tv_action_one_click))
					.setText(QuickSettings.getInstance().getClickAction(1).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_double_click))
					.setText(QuickSettings.getInstance().getClickAction(2).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_long_click))
					.setText(QuickSettings.getInstance().getClickAction(3).getLabel(getApplicationContext()));
			((TextView) findViewById(R.id.tv_action_three_click))
					.setText(QuickSettings.getInstance().getClickAction(4).getLabel(getApplicationContext()));

		}

	}

	/**
	 * The action check repeats the filter, so only the close action finishes the page; a null
	 * intent is ignored.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.calbevex.easytouch.guide.activity.close".equals(intent
						.getAction())) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop unregistered the close receiver; a guide launch listens again on return.
		if (fromWhere == 1) {
			registerReceiver(closeReceiver, new IntentFilter("com.calbevex.easytouch.guide.activity.close"));
		}
	}

	@Override
	protected void onStop() {
		if (fromWhere == 1) {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; it
			// is caught and logged so onStop still reaches super.onStop.
			try {
				unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log(TAG, e);
			}
		}
		super.onStop();

	}
}
