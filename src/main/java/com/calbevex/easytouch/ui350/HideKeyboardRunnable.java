/*
 * Hides the soft keyboard for the window of the currently focused view. DismissListener posts it
 * 300 ms after the history popup closes. It reaches the activity through that activity's activity
 * field, which onCreate sets to the activity itself.
 */
package com.calbevex.easytouch.ui350;

import android.content.Context;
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
   * The activity must have a focused view when this runs.
   */
  public final void run()
  {
    ((InputMethodManager)this.activity.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.activity.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
