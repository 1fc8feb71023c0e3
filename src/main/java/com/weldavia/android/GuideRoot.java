/*
 * Guide screen for root mode that loads a web page into a JavaScript-enabled WebView.
 * InPlaceWebViewClient keeps every followed link inside that WebView. The Back key either reopens
 * Guide01 or falls through to the default behavior, depending on the WebView's history.
 */
package com.weldavia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GuideRoot extends Activity {

    private static final String TAG = Utils.getTag(GuideRoot.class);
    private static SharedPreferences prefs = null;
    private WebView webview;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(android.R.style.Theme_Light_NoTitleBar);
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.guide_root);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("http://www.guide-site.example/guideroot.php");
        // The client is attached after the first load starts. It governs later link navigation,
        // not that initial request.
        webview.setWebViewClient(new InPlaceWebViewClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns to Guide01 only when the WebView has history. Otherwise it is left to super,
        // which closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {

            final Intent intent = new Intent();
            intent.setClass(this, Guide01.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * Loads each requested URL in the same view and returns true, which tells the WebView the
     * navigation is handled, so no external browser is launched.
     */
    private class InPlaceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
