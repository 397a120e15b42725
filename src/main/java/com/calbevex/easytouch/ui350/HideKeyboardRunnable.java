package com.calbevex.easytouch.ui350;

import android.view.inputmethod.InputMethodManager;

final class HideKeyboardRunnable
  implements Runnable
{
  final SearchWebViewActivity activity;
  
  HideKeyboardRunnable(SearchWebViewActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * 2 is HIDE_NOT_ALWAYS. The activity must have a focused view when this runs.
   */
  public final void run()
  {
    ((InputMethodManager)this.activity.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.activity.getCurrentFocus().getWindowToken(), 2);
  }
}
