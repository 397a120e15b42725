/*
 * Toggles the soft keyboard. showHistoryPopup posts it 300 ms after showing the popup. Unlike
 * HideKeyboardRunnable, it uses the activity directly as its context.
 */
package com.calbevex.easytouch.ui350;

import android.content.Context;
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
   * Toggles rather than forces the keyboard.
   */
  public final void run()
  {
    ((InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
  }
}
