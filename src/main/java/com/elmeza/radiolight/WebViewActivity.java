package com.elmeza.radiolight;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows appContext.getCustomURL(): a web address (a schedule entry's link) or a page of HTML (an
 * entry's getRssHtmlDetail).
 */
public class WebViewActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        String page = RadioLight.getInstance().getCustomURL();
        WebView webview = (WebView) findViewById(R.id.web_view);
        webview.setWebViewClient(new WebViewClient());
        // The HTML detail has white text
        webview.setBackgroundColor(Color.BLACK);

        if (page.startsWith("http")) {
            webview.loadUrl(page);
        } else {
            webview.loadDataWithBaseURL("", page, "text/html", "UTF-8", "");
        }
    }

}
