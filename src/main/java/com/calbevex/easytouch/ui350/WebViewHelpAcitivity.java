package com.calbevex.easytouch.ui350;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.simpletools.common.BaseActivity;

/**
 * The help and feedback page of the app's server, shown in a WebView. Links open in the same
 * view; back goes back through the pages, then closes the screen.
 */
public class WebViewHelpAcitivity extends BaseActivity {
    /** The app's help page; the server's other URLs are written where they are used. */
    public static final String HELP_URL = "http://service.example:8899/help/index.html";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_help);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.webview_help);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HELP_URL);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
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
}
