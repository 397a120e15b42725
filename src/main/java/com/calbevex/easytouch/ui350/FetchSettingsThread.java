/*
 * Fetches the search configuration on a background thread and copies it into the activity's
 * searchUrl, searchKey, hotWordUrl and baseUrl fields, storing the returned expiry in preferences.
 * The activity's onCreate starts it when the cached settings have expired.
 */
package com.calbevex.easytouch.ui350;

import com.http.client.core.HttpRequester;
import com.http.client.core.RequestParams;
import com.allerex.quicktouch.abroad.util.ScreenshotPaths;
import com.allerex.quicktouch.abroad.util.SyncHttpRequester;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

final class FetchSettingsThread
  extends Thread
{
  final SearchWebViewActivity activity;
  
  FetchSettingsThread(SearchWebViewActivity activity) {
    this.activity = activity;
  }
  
  public final void run()
  {
    HttpRequester requester = new SyncHttpRequester();
    // The body is read right after get returns, so this relies on get finishing the request before
    // it returns.
    requester.get(ScreenshotPaths.SEARCH_CONFIG_URL, (RequestParams)null, requester.responseHandler);
    String response = requester.responseBody;
    // An empty or blank body, or the literal text "null", is skipped, and the activity keeps its
    // current values.
    if ((response != null) && (!response.trim().equals("")) && (!response.trim().equals("null")))
    {
      try
      {
        // Each getString throws if its key is missing, and assignments made before that stay. For
        // example, a missing "hotUrl" leaves new searchUrl and searchKey values, the old
        // hotWordUrl and baseUrl, and no stored expire.
        JSONObject config = new JSONObject(response);
        this.activity.searchUrl = config.getString("searchUrl");
        this.activity.searchKey = config.getString("searchKey");
        this.activity.hotWordUrl = config.getString("hotUrl");
        this.activity.baseUrl = config.getString("baseUrl");
        PreferenceHelper.putLong("expire", config.getLong("expire"));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
        ErrorLogger.log(SearchWebViewActivity.TAG, e);
      }
    }
  }
}
