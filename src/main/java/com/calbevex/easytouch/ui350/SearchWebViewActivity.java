/*
 * Runs a search screen with three parts: a grid of hot words fetched from hotWordUrl, a search box
 * that opens a full-screen popup of recent searches when tapped, and a button that searches the
 * box's hint. Search settings start from preferences with defaults, and FetchSettingsThread
 * refreshes them once the cached ones expire. Search history is one comma-terminated string under
 * "history" in the "network_url" preferences. Selecting a value in the popup prepends it, and each
 * row's delete icon removes it. Hot words are also stored under indexed keys in the "wordlist"
 * preferences, so the grid and hint can be restored offline or after a failed request.
 */
package com.calbevex.easytouch.ui350;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.adapter350.HotWordAdapter;
import com.allerex.quicktouch.abroad.ui.CustomAutoCompleteView;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.calbevex.simpletools.common.BaseServiceActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.stats.analytics.EventTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchWebViewActivity
  extends BaseServiceActivity
{
  /**
   * Undoes what showHistoryPopup changed. It hides the keyboard after 300 ms, resets window alpha
   * to fully opaque, and makes the hot word layout visible again.
   */
  class DismissListener
    implements PopupWindow.OnDismissListener
  {
    DismissListener() {}
    
    public void onDismiss()
    {
      // The delay lets the popup finish closing before HideKeyboardRunnable reads the current
      // focus.
      new Handler().postDelayed(new HideKeyboardRunnable(SearchWebViewActivity.this), 300L);
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      attributes.alpha = 1.0F;
      getWindow().setAttributes(attributes);
      // The search box and search layout click listeners hid this layout when they opened the
      // popup.
      SearchWebViewActivity.this.hotWordLayout.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * One hot word. In the grid, url is baseUrl joined to the relative "url" from the hot word JSON.
   */
  public final class HotWord
  {
    public String title;
    public String url;
    
    public HotWord(String title, String url)
    {
      this.title = title;
      this.url = url;
    }
    
    public final String toString()
    {
      return "Word [titile=" + this.title + ", url=" + this.url + "]";
    }
  }
  
  /**
   * Lists history rows. Each item is a map whose "image" key holds a drawable resource Integer and
   * whose "title" key holds the search text. The items list is the same list object as the
   * activity's historyItems, so removing a row changes both.
   */
  final class WordAdapter
    extends BaseAdapter
    implements CustomAutoCompleteView.AutoCompleteAdapter
  {
    private Context context;
    private LayoutInflater inflater;
    List<Map<String, Object>> items;
    
    public WordAdapter(Context context, List<Map<String, Object>> items)
    {
      this.context = context;
      this.inflater = LayoutInflater.from(context);
      this.items = items;
    }
    
    public final int getCount()
    {
      return this.items.size();
    }
    
    public final Filter getFilter()
    {
      return null;
    }
    
    public final Object getItem(int position)
    {
      return null;
    }
    
    public final long getItemId(int position)
    {
      return 0L;
    }
    
    /**
     * Recycled rows reuse the holder kept in their tag. Both click listeners are set again on
     * every bind, so they capture the position being shown.
     */
    public final View getView(final int position, View convertView, ViewGroup parent)
    {
      ItemViewHolder holder;
      if (convertView == null)
      {
        holder = new ItemViewHolder();
        convertView = this.inflater.inflate(R.layout.item_search_listview, null);
        holder.icon = convertView.findViewById(R.id.itemIcon);
        holder.title = convertView.findViewById(R.id.itemtext);
        holder.endIcon = convertView.findViewById(R.id.itemend);
        convertView.setTag(holder);
      }
      else
      {
        holder = (ItemViewHolder)convertView.getTag();
      }
      // The "image" value must be an Integer, or the cast fails.
      holder.icon.setBackgroundResource(((Integer)this.items.get(position).get("image")).intValue());
      holder.title.setText((String)this.items.get(position).get("title"));
      // The delete icon removes the entry from stored history and from the shown list.
      holder.endIcon.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          // remove the entry from the comma-separated search history
          String title = (String)WordAdapter.this.items.get(position).get("title");
          SharedPreferences preferences = SearchWebViewActivity.this.getSharedPreferences("network_url", Context.MODE_PRIVATE);
          String history = preferences.getString("history", "");
          if (history != "")
          {
            // Stored history keeps a comma after every entry, so removing "a" from "a,b," leaves
            // "b,". Whole entries are matched: removing "b" leaves "ab," whole.
            if (("," + history).contains("," + title + ",")) {
              history = ("," + history).replace("," + title + ",", ",").substring(1);
              preferences.edit().putString("history", history).commit();
            }
            // When the last entry is gone, the list gets the same flat grey background
            // showHistoryPopup uses for an empty history.
            if (history.length() == 0) {
              SearchWebViewActivity.this.autoCompleteView.getListView().setBackgroundColor(Color.parseColor("#f6f6f6"));
            }
          }
          // Only the rows already shown are changed. The popup holds at most five entries, so a
          // sixth stored entry does not move up until the popup is opened again.
          WordAdapter.this.items.remove(position);
          WordAdapter.this.notifyDataSetChanged();
        }
      });
      // Tapping a row puts its title into the autocomplete view.
      convertView.setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          SearchWebViewActivity.this.autoCompleteView.setCurrentValue((String)WordAdapter.this.items.get(position).get("title"));
        }
      });
      return convertView;
    }
    
    /**
     * Caches the row's three views in its tag, so recycled rows skip findViewById.
     */
    public final class ItemViewHolder
    {
      public ImageView endIcon;
      public ImageView icon;
      public TextView title;
      
      public ItemViewHolder() {}
    }
  }
  
  /**
   * Used as the log tag here and in FetchSettingsThread.
   */
  static final String TAG = SearchWebViewActivity.class.getSimpleName();
  /**
   * onCreate sets this to the activity itself. Listeners and HideKeyboardRunnable use it as the
   * context.
   */
  SearchWebViewActivity activity;
  private CustomAutoCompleteView.AutoCompleteAdapter autoCompleteAdapter;
  private CustomAutoCompleteView autoCompleteView;
  /**
   * Prefix joined to each hot word's relative url. It is read when a response arrives, so a
   * finished FetchSettingsThread can change it.
   */
  String baseUrl;
  /**
   * The popup's search thread clears this and onResume sets it again. While it is false, one back
   * press is used up instead of finishing.
   */
  private boolean canFinishOnBack = true;
  private GridView gridView;
  /**
   * Created while the activity is built, so the search thread can show the failure toast through
   * it. The message content is ignored.
   */
  Handler handler = new Handler()
  {
    public final void handleMessage(Message message)
    {
      Toast.makeText(SearchWebViewActivity.this.activity, SearchWebViewActivity.this.activity.getString(R.string.error_starting_activity_unknow), Toast.LENGTH_SHORT).show();
    }
  };
  private List<Map<String, Object>> historyItems;
  /**
   * Must return a JSON array of objects with "url" and "title". The code reads indexes 0 to 23.
   */
  String hotWordUrl;
  private LinearLayout hotWordLayout;
  private ImageView refreshButton;
  private RequestQueue requestQueue;
  private ImageView searchButton;
  /**
   * Query parameter name, added as "&key=value" after searchUrl.
   */
  protected String searchKey;
  private RelativeLayout searchLayout;
  private EditText searchText;
  protected String searchUrl;
  /**
   * Stays null until a hot word list is loaded from the network or from preferences.
   */
  private HotWordAdapter wordAdapter;
  
  /**
   * Reads Status_size, then Status_Title_i and Status_Url_i for each index. An empty preference
   * file gives an empty list, and a missing key gives a null title or url.
   */
  private ArrayList<HotWord> loadWordList(String name)
  {
    SharedPreferences preferences = getSharedPreferences(name, Context.MODE_PRIVATE);
    ArrayList<HotWord> words = new ArrayList<HotWord>();
    int size = preferences.getInt("Status_size", 0);
    for (int index = 0; index < size; index++)
    {
      words.add(new HotWord(preferences.getString("Status_Title_" + index, null), preferences.getString("Status_Url_" + index, null)));
    }
    return words;
  }
  
  /**
   * Writes the count and every entry, and returns the commit result. Entries left from an earlier,
   * longer list stay stored but are never read, because Status_size bounds the read.
   */
  public final Boolean saveWordList(String name, ArrayList<HotWord> words)
  {
    SharedPreferences.Editor editor = getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    editor.putInt("Status_size", words.size());
    for (int index = 0; index < words.size(); index++)
    {
      editor.remove("Status_Title_" + index);
      editor.putString("Status_Title_" + index, words.get(index).title);
      editor.remove("Status_Url_" + index);
      editor.putString("Status_Url_" + index, words.get(index).url);
    }
    return Boolean.valueOf(editor.commit());
  }
  
  /**
   * Same as saveWordList, and also stores firstWord as Status_FirstWord, which is read back as the
   * search hint on restore. firstWord must not be null.
   */
  public final Boolean saveWordListWithFirst(String name, ArrayList<HotWord> words, CharSequence firstWord)
  {
    SharedPreferences.Editor editor = getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    editor.putInt("Status_size", words.size());
    editor.putString("Status_FirstWord", firstWord.toString());
    for (int index = 0; index < words.size(); index++)
    {
      editor.remove("Status_Title_" + index);
      editor.putString("Status_Title_" + index, words.get(index).title);
      editor.remove("Status_Url_" + index);
      editor.putString("Status_Url_" + index, words.get(index).url);
    }
    return Boolean.valueOf(editor.commit());
  }
  
  /**
   * Builds up to five history rows, shows them in a focusable full-screen popup seeded with the
   * search box text, then toggles the keyboard 300 ms later. When a value is selected, the popup
   * records it, launches the search and closes.
   */
  final void showHistoryPopup(final EditText editText)
  {
    View popupView = LayoutInflater.from(this).inflate(R.layout.dialog_select_autocomplete, null);
    this.autoCompleteView = popupView.findViewById(R.id.CustomAutoCompleteView);
    List<Map<String, Object>> historyList = new ArrayList<Map<String, Object>>();
    String history = getSharedPreferences("network_url", Context.MODE_PRIVATE).getString("history", "");
    String[] entries;
    // Splitting an empty string gives one empty entry, so empty history is handled here to get
    // zero rows.
    if (history.isEmpty()) {
      entries = new String[0];
    } else {
      entries = history.split(",");
    }
    if (entries == null)
    {
      historyList = null;
    }
    else
    {
      // show at most the five most recent searches
      int count = entries.length < 5 ? entries.length : 5;
      // split drops the trailing empty string, so "x,y,z," gives three entries and a count of 3.
      // Seven entries give a count of 5: the five newest, because new searches are prepended.
      for (int index = 0; index < count; index++)
      {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("image", Integer.valueOf(R.drawable.ic_history_search));
        item.put("title", entries[index]);
        item.put("image", Integer.valueOf(R.drawable.ic_history_search));
        historyList.add(item);
      }
    }
    this.historyItems = historyList;
    // Empty history gets a flat grey list; otherwise the list gets the card background.
    if (this.historyItems.size() == 0) {
      this.autoCompleteView.getListView().setBackgroundColor(Color.parseColor("#f6f6f6"));
    } else {
      this.autoCompleteView.getListView().setBackgroundResource(R.drawable.panel_select_card);
    }
    // The adapter is given historyItems itself, not a copy.
    this.autoCompleteAdapter = new WordAdapter(this, this.historyItems);
    this.autoCompleteView.setAdapter(this.autoCompleteAdapter);
    // Returning false lets every key event pass on to the view's normal handling.
    this.autoCompleteView.setOnKeyListener(new View.OnKeyListener()
    {
      public final boolean onKey(View view, int keyCode, KeyEvent event)
      {
        return false;
      }
    });
    this.autoCompleteView.setInitValue(editText.getText());
    // MATCH_PARENT in both directions; true makes the popup focusable so it receives key
    // input.
    final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    // The soft keyboard can appear over the popup.
    popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setBackgroundDrawable(new BitmapDrawable());
    // DismissListener shows the hot word grid again and hides the keyboard.
    popupWindow.setOnDismissListener(new DismissListener());
    try
    {
      // searchText starts non-focusable; it takes focus here so getCurrentFocus has a view to
      // anchor the popup. If nothing has focus, the exception is logged and
      // no popup appears.
      this.searchText.setFocusable(true);
      this.searchText.setFocusableInTouchMode(true);
      this.searchText.requestFocus();
      this.searchText.requestFocusFromTouch();
      popupWindow.showAtLocation(getCurrentFocus(), Gravity.CENTER, 0, 0);
    }
    catch (Exception e)
    {
      ErrorLogger.log(SearchWebViewActivity.TAG, e);
    }
    // Runs after the popup has had time to appear. A toggle shows the keyboard if it is hidden.
    new Handler().postDelayed(new ToggleKeyboardRunnable(this), 300L);
    this.autoCompleteView.setOnValueSelectedListener(new CustomAutoCompleteView.ValueSelectedListener()
    {
      public final void onValueSelected(final String value)
      {
        // The history write and the launch run on a new thread. The tracking event and the dismiss
        // below run at once, even when the value is empty.
        new Thread()
        {
          public final void run()
          {
            super.run();
            // An empty value does nothing on this thread, but the popup is still dismissed.
            if (!value.isEmpty())
            {
              // prepend the query to the comma-separated search history
              SharedPreferences preferences = SearchWebViewActivity.this.getSharedPreferences("network_url", Context.MODE_PRIVATE);
              String history = preferences.getString("history", "");
              // Only new values are prepended, so a repeat search keeps its place. For example,
              // with "a,b,", selecting "b" changes nothing and selecting "c" gives "c,a,b,".
              if (!("," + history).contains("," + value + ","))
              {
                StringBuilder builder = new StringBuilder(history);
                builder.insert(0, value + ",");
                preferences.edit().putString("history", builder.toString()).commit();
              }
              SearchWebViewActivity.this.canFinishOnBack = false;
              String encoded = null;
              try
              {
                encoded = URLEncoder.encode(value, "UTF-8");
              }
              catch (UnsupportedEncodingException e)
              {
                e.printStackTrace();
                ErrorLogger.log(SearchWebViewActivity.TAG, e);
              }
              // URLEncoder turns spaces into "+". With searchKey "q" and the value "a b", the URL
              // ends in "&q=a+b".
              String url = SearchWebViewActivity.this.searchUrl + "&" + SearchWebViewActivity.this.searchKey + "=" + encoded;
              try
              {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Started with the activity context from a background thread, in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SearchWebViewActivity.this.startActivity(intent);
              }
              catch (Exception e)
              {
                e.printStackTrace();
                // The failure toast is sent to the handler so it is shown through the activity's
                // handler, not from this thread.
                SearchWebViewActivity.this.handler.sendEmptyMessage(0);
                ErrorLogger.log(SearchWebViewActivity.TAG, e);
              }
            }
          }
        }.start();
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("type", "non_top_words");
        EventTracker.onEvent(SearchWebViewActivity.this.activity, "inland_search", eventParams);
        // Dismissing runs DismissListener.
        popupWindow.dismiss();
      }
    });
  }
  
  /**
   * Finishes only while canFinishOnBack is set. Otherwise this press only sets the flag again, so
   * the next press finishes.
   */
  public void onBackPressed()
  {
    if (this.canFinishOnBack) {
      finish();
    } else {
      this.canFinishOnBack = true;
    }
  }
  
  /**
   * Loads the search settings, starts a settings refresh if they have expired, wires the search
   * views, and fills the hot word grid from the network or, when offline, from saved preferences.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_webview);
    this.activity = this;
    long expire = PreferenceHelper.getLong("expire", 0L);
    // Times are in seconds. last_time defaults to now, so a first run has zero elapsed time and
    // does not fetch. For example, with expire 3600 and the last fetch 4000 s ago, settings are
    // fetched.
    long lastTime = PreferenceHelper.getLong("last_time", System.currentTimeMillis() / 1000L);
    // These keys are only read here. FetchSettingsThread assigns the fields directly, so fetched
    // values last for this activity instance.
    this.hotWordUrl = PreferenceHelper.getString("hot_word_url", "http://api.m.sm.cn/rest?method=tools.hot&size=0&from=YOUR_PARTNER_ID");
    this.searchUrl = PreferenceHelper.getString("search_word_url", "https://yz.m.sm.cn/s?by=hot&from=YOUR_PARTNER_ID");
    this.searchKey = PreferenceHelper.getString("search_word_key", "q");
    this.baseUrl = PreferenceHelper.getString("baseUrl", "https://yz.m.sm.cn/");
    // refresh the search settings once the cached ones have expired
    if ((NetworkUtils.isNetworkAvailable(getApplicationContext())) && (System.currentTimeMillis() / 1000L - lastTime > expire)) {
      new FetchSettingsThread(this).start();
      // last_time is written when the thread starts, not when it succeeds, so a failed fetch waits
      // a full expire period before the next try.
      PreferenceHelper.putLong("last_time", System.currentTimeMillis() / 1000L);
    }
    // Written on the first opening and on each fetch, so expiry counts from the last fetch.
    if (PreferenceHelper.getLong("last_time", 0L) == 0L) {
      PreferenceHelper.putLong("last_time", System.currentTimeMillis() / 1000L);
    }
    this.searchLayout = ((RelativeLayout)findViewById(R.id.searchlayout));
    this.searchButton = ((ImageView)findViewById(R.id.searchButton));
    this.searchText = ((EditText)findViewById(R.id.searchtext));
    // A non-focusable box turns a tap into a click that opens the popup instead of editing.
    // showHistoryPopup makes it focusable later.
    this.searchText.setFocusable(false);
    this.searchText.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        // The grid is hidden while the popup is open, and DismissListener shows it again.
        SearchWebViewActivity.this.showHistoryPopup(SearchWebViewActivity.this.searchText);
        SearchWebViewActivity.this.hotWordLayout.setVisibility(View.GONE);
      }
    });
    this.searchText.setCursorVisible(false);
    this.searchLayout.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        SearchWebViewActivity.this.showHistoryPopup(SearchWebViewActivity.this.searchText);
        SearchWebViewActivity.this.hotWordLayout.setVisibility(View.GONE);
      }
    });
    this.searchButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        // Searches the current hint, URL-encoded; with no hint the query is empty.
        CharSequence hint = SearchWebViewActivity.this.searchText.getHint();
        String url = SearchWebViewActivity.this.searchUrl + "&" + SearchWebViewActivity.this.searchKey + "=" + Uri.encode(hint == null ? "" : hint.toString());
        SettingsLauncher.openUrl(SearchWebViewActivity.this, url);
        HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("type", "top_words");
        EventTracker.onEvent(SearchWebViewActivity.this.activity, "inland_search", eventParams);
      }
    });
    this.hotWordLayout = ((LinearLayout)findViewById(R.id.hotwordlayout));
    this.gridView = ((GridView)findViewById(R.id.gridView));
    this.refreshButton = ((ImageView)findViewById(R.id.refresh));
    // Works only with a network. The rotation plays first, and the hot word request is sent when
    // it ends.
    this.refreshButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        if (NetworkUtils.isNetworkAvailable(SearchWebViewActivity.this.getApplicationContext()))
        {
          Animation animation = AnimationUtils.loadAnimation(SearchWebViewActivity.this.activity, R.anim.refresh_button_rotating);
          animation.setInterpolator(new AccelerateDecelerateInterpolator());
          animation.setAnimationListener(new Animation.AnimationListener()
          {
            public final void onAnimationEnd(Animation endedAnimation)
            {
              // The request URL is hotWordUrl as it is when the animation ends.
              StringRequest request = new StringRequest(SearchWebViewActivity.this.hotWordUrl, new Response.Listener()
              {
                public final void onResponse(Object response)
                {
                  String json = (String)response;
                  if (json != null) {
                    try
                    {
                      ArrayList<HotWord> words = new ArrayList<HotWord>();
                      Random random = new Random();
                      Set<Integer> picked = new HashSet<Integer>();
                      // pick 8 distinct positions among the first 24 hot words
                      while (picked.size() < 8) {
                        picked.add(Integer.valueOf(random.nextInt(24)));
                      }
                      JSONArray array = new JSONArray(json);
                      // An array shorter than 24 makes get throw JSONException. That is caught
                      // below, and the grid stays as it was.
                      for (int index = 0; index < 24; index++)
                      {
                        JSONObject object = (JSONObject)array.get(index);
                        if (object != null)
                        {
                          String url = SearchWebViewActivity.this.baseUrl + object.getString("url");
                          String title = object.getString("title");
                          // Words keep array order, not draw order: picks 20 and 2 put index 2
                          // first.
                          if (picked.contains(Integer.valueOf(index))) {
                            words.add(new HotWord(title, url));
                          }
                        }
                      }
                      // A refresh leaves Status_FirstWord alone, so a restored hint comes from the
                      // last initial load.
                      SearchWebViewActivity.this.saveWordList("wordlist", words);
                      // Opened offline with no saved list, the grid gets its adapter here.
                      if (SearchWebViewActivity.this.wordAdapter == null) {
                        SearchWebViewActivity.this.wordAdapter = new HotWordAdapter(SearchWebViewActivity.this.activity, words);
                        SearchWebViewActivity.this.gridView.setAdapter(SearchWebViewActivity.this.wordAdapter);
                      }
                      SearchWebViewActivity.this.wordAdapter.words = words;
                      SearchWebViewActivity.this.wordAdapter.notifyDataSetChanged();
                    }
                    catch (JSONException e)
                    {
                      e.printStackTrace();
                      ErrorLogger.log(SearchWebViewActivity.TAG, e);
                    }
                  }
                }
              }, new Response.ErrorListener()
              {
                public final void onErrorResponse(VolleyError error)
                {
                  // Errors are ignored, and the grid keeps its words.
                  error.getMessage();
                }
              });
              SearchWebViewActivity.this.requestQueue.add(request);
            }
            
            public final void onAnimationRepeat(Animation repeatedAnimation) {}
            
            public final void onAnimationStart(Animation startedAnimation) {}
          });
          if (animation != null) {
            SearchWebViewActivity.this.refreshButton.startAnimation(animation);
          }
        }
      }
    });
    // Created before any request is added, including those from the refresh listener.
    this.requestQueue = Volley.newRequestQueue(this);
    if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
    {
      // Initial load: the same eight-of-twenty-four pick as refresh, plus a random hint. It builds
      // a fresh adapter and saves the list with that hint.
      StringRequest request = new StringRequest(this.hotWordUrl, new Response.Listener()
      {
        public final void onResponse(Object response)
        {
          String json = (String)response;
          try
          {
            ArrayList<HotWord> words = new ArrayList<HotWord>();
            Random random = new Random();
            Set<Integer> picked = new HashSet<Integer>();
            // pick 8 distinct positions among the first 24 hot words
            while (picked.size() < 8) {
              picked.add(Integer.valueOf(random.nextInt(24)));
            }
            // one random hot word becomes the search hint
            int hintIndex = random.nextInt(24);
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < 24; index++)
            {
              JSONObject object = (JSONObject)array.get(index);
              String url = SearchWebViewActivity.this.baseUrl + object.getString("url");
              String title = object.getString("title");
              if (picked.contains(Integer.valueOf(index))) {
                words.add(new HotWord(title, url));
              }
              if (index == hintIndex) {
                SearchWebViewActivity.this.searchText.setHint(title);
              }
            }
            SearchWebViewActivity.this.wordAdapter = new HotWordAdapter(SearchWebViewActivity.this.activity, words);
            SearchWebViewActivity.this.gridView.setAdapter(SearchWebViewActivity.this.wordAdapter);
            // Each index from 0 to 23 is visited, so the hint has been set by the time getHint is
            // read here.
            SearchWebViewActivity.this.saveWordListWithFirst("wordlist", words, SearchWebViewActivity.this.searchText.getHint());
          }
          catch (JSONException e)
          {
            e.printStackTrace();
            ErrorLogger.log(SearchWebViewActivity.TAG, e);
          }
        }
      }, new Response.ErrorListener()
      {
        public final void onErrorResponse(VolleyError error)
        {
          error.getMessage();
          // A failed first load falls back to the saved list, as offline.
          ArrayList<HotWord> saved = loadWordList("wordlist");
          if (saved.size() != 0)
          {
            SearchWebViewActivity.this.wordAdapter = new HotWordAdapter(SearchWebViewActivity.this.activity, saved);
            SearchWebViewActivity.this.gridView.setAdapter(SearchWebViewActivity.this.wordAdapter);
            SearchWebViewActivity.this.searchText.setHint(getSharedPreferences("wordlist", Context.MODE_PRIVATE).getString("Status_FirstWord", ""));
          }
        }
      });
      this.requestQueue.add(request);
    }
    else
    {
      loadWordList("wordlist");
      // With nothing saved, the grid has no adapter and the hint stays as it is until a refresh
      // succeeds.
      if (loadWordList("wordlist").size() != 0)
      {
        this.wordAdapter = new HotWordAdapter(this.activity, loadWordList("wordlist"));
        this.gridView.setAdapter(this.wordAdapter);
        this.searchText.setHint(getSharedPreferences("wordlist", Context.MODE_PRIVATE).getString("Status_FirstWord", ""));
      }
    }
  }
  
  /**
   * Any pending back-press suppression is cleared when the activity returns.
   */
  protected void onResume()
  {
    super.onResume();
    this.canFinishOnBack = true;
  }
}
