// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// shows the terms page once it has loaded.
package com.welrenex.android.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class TermsWebViewClient extends WebViewClient {
    private final ProgressBar throbber;

    TermsWebViewClient(TermsAndConditionsActivity activity, WebView webView, ProgressBar throbber) {
        this.throbber = throbber;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        throbber.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }
}
