/*
 * Shows a URL in a full-screen WebView activity, taking the URL, optional headers and an optional
 * user agent from intent extras. JavaScript and cookies are on and caching is off, so each load
 * comes from the network. Headers arrive as a JSON object and are turned into a map for loadUrl.
 * The activity finishes on a load error or when no network is available at start. Back moves
 * through page history, a pull gesture reloads, and lifecycle calls are passed on to the WebView.
 */
package com.welbevik.lite.playertype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbevik.lite.R;
import com.welbevik.lite.launch.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayer extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webplayer);

        AppUtils.setFullScreenWindow(true, getWindow());
        AppUtils.hideNavigationBar(getWindow());

        Intent intent = getIntent();
        String mediaUrl = intent.getStringExtra("MediaUrl");
        String headers = intent.getStringExtra("Headers");
        String userAgent = intent.getStringExtra("UserAgent");

        webView = findViewById(R.id.webBrowser);

        // With no cache here and the clearCache call below, each load comes from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Cookie setup is wrapped so a failure is logged and the page still loads.
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty extra keeps the WebView's default user agent.
        if ((userAgent != null) && (!userAgent.equals(""))) {
            webView.getSettings().setUserAgentString(userAgent);
        }

        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        webView.setScrollbarFadingEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back walks the WebView history first, one page a press, on the key going down.
                // With none left, the default back handling finishes the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });

        // onPageFinished runs on the UI thread after onCreate has returned, by which point
        // swipeRefresh is assigned. It syncs cookies and stops the refresh spinner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieSyncManager.getInstance().sync();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error closes the activity.
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the navigation, so links load in this WebView only while
                // the network is available; offline they do nothing.
                return !AppUtils.isNetworkAvailable(WebPlayer.this);
            }
        });

        Map<String, String> header = new HashMap<>();

        // Each key of the JSON object maps to its value's string form, so {"A":"1","B":2} gives
        // A=1 and B=2. Malformed JSON empties the map, and the URL loads without headers.
        if ((headers != null) && !headers.equals("")) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(headers);
                for (int i = 0; i < jsonObject.length(); i++) {
                    header.put(jsonObject.names().getString(i), jsonObject.get(jsonObject.names().getString(i)).toString());
                }
            } catch (JSONException e) {
                header.clear();
            }
        }

        // With no network at start the activity closes and never loads.
        if (AppUtils.isNetworkAvailable(WebPlayer.this)) {
            if (header.size() > 0) {
                webView.loadUrl(mediaUrl, header);
            } else {
                webView.loadUrl(mediaUrl);
            }
        } else {
            finish();
        }

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        // The activity itself handles the pull-to-refresh gesture through onRefresh.
        swipeRefresh.setOnRefreshListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming timers undoes pauseTimers in onPause, which affects all WebViews in the
        // process.
        webView.onResume();
        webView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        // The WebView is destroyed after the super call.
        finish();
    }

    @Override
    public void onRefresh() {
        // Reloading from the network ends in onPageFinished, which clears the refresh spinner.
        webView.reload();
    }
}
