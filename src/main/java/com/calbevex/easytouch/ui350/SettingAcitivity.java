/*
 * Shows the settings menu, whose four rows and bottom bar send their clicks to one onClick that
 * dispatches by view id. Three rows open other settings screens with a fade, and the system row
 * opens notification settings and logs an event. Back and the bottom bar open ClientMainActivity
 * and finish this screen instead of returning to the previous one.
 */
package com.calbevex.easytouch.ui350;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;
import com.allerex.quicktouch.abroad.ui.SuiCustomBottomBar;
import com.calbevex.simpletools.common.BaseActivity;
import com.stats.analytics.EventTracker;

import java.util.HashMap;

public class SettingAcitivity
  extends BaseActivity
  implements View.OnClickListener
{
  private SuiCustomBottomBar bottomBar;
  private RelativeLayout feedbackButton;
  private LinearLayout helpButton;
  private LinearLayout panelButton;
  private LinearLayout systemButton;
  
  /**
   * Every finish, including those from back and the bottom bar, gets the fade transition.
   */
  public void finish()
  {
    super.finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
  
  public void onBackPressed()
  {
    // Opens the main screen explicitly rather than popping back to whatever screen was there
    // before.
    startActivity(new Intent(this, ClientMainActivity.class));
    finish();
  }
  
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.tv_setting_panel: 
      startActivity(new Intent(this, GestureSettingActivity.class));
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      return;
    case R.id.tv_setting_system: 
      // Logs a "notice_setting" event with type "main" each time the row is tapped.
      NotificationGuideDialog.openNotificationSettings(this);
      HashMap<String, String> eventParams = new HashMap<String, String>();
      eventParams.put("type", "main");
      EventTracker.onEvent(getApplicationContext(), "notice_setting", eventParams);
      return;
    case R.id.tv_setting_feedback: 
      startActivity(new Intent(this, GeneralSettingActivity.class));
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      return;
    case R.id.tv_setting_help: 
      startActivity(new Intent(this, AdvanceSettingActivity.class));
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      return;
    // Both bottom bar ids behave like back: open the main screen, then finish.
    case R.id.BTN_bottom_back: 
    case R.id.Bottom_bar: 
      startActivity(new Intent(this, ClientMainActivity.class));
      finish();
      return;
    default: 
      return;
    }
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settting);
    // Applies the fade when this screen opens as well.
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    this.panelButton = ((LinearLayout)findViewById(R.id.tv_setting_panel));
    this.systemButton = ((LinearLayout)findViewById(R.id.tv_setting_system));
    this.feedbackButton = ((RelativeLayout)findViewById(R.id.tv_setting_feedback));
    this.helpButton = ((LinearLayout)findViewById(R.id.tv_setting_help));
    this.bottomBar = ((SuiCustomBottomBar)findViewById(R.id.bottom_bar));
    this.bottomBar.setTitleText(R.string.settings);
    this.panelButton.setOnClickListener(this);
    this.systemButton.setOnClickListener(this);
    this.feedbackButton.setOnClickListener(this);
    this.helpButton.setOnClickListener(this);
    // The bottom bar reports its clicks to this same onClick.
    this.bottomBar.setListener(this);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
}
