package com.elmeza.radiolight;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmevio.kcezfm.R;
import com.actionbarsherlock.app.SherlockFragment;

/**
 * MainActivity's WebDetail page: shows its "weburl" argument in a WebView.
 */
public class WebFragment extends SherlockFragment {

    private WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.web_fragment, container, false);

        webview = (WebView) v.findViewById(R.id.web_view);
        // Followed links load in this WebView, so they go into its history
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(getArguments().getString("weburl"));

        return v;
    }

    /**
     * Forwarded by MainActivity on back, as for InfoViewFragment: steps back through the page
     * history and returns false when there is none, so MainActivity finishes.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!webview.canGoBack()) {
                return false;
            } else {
                webview.goBack();
                return true;
            }
        }
        return true;
    }

}
