package com.calbevex.easytouch.ui350;

import android.view.inputmethod.InputMethodManager;

final class ToggleKeyboardRunnable
  implements Runnable
{
  final SearchWebViewActivity activity;
  
  ToggleKeyboardRunnable(SearchWebViewActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Toggles rather than forces the keyboard; 2 is HIDE_NOT_ALWAYS as the hide flag.
   */
  public final void run()
  {
    ((InputMethodManager)this.activity.getSystemService("input_method")).toggleSoftInput(0, 2);
  }
}
