// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// shows the page once loaded; once the accepted ad's accept page has loaded, reports the end
// of the ad to OCService and finishes the screen.
package com.welrenex.android.sdk;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class FullScreenWebViewClient extends WebViewClient {
    private final FullScreenAd activity;
    private final ProgressBar throbber;

    FullScreenWebViewClient(FullScreenAd activity, ProgressBar throbber) {
        this.activity = activity;
        this.throbber = throbber;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        throbber.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        if (activity.finishRequested && url.equals(activity.acceptUrl) && !activity.isFinishing()) {
            AdManager.endFullScreen(activity.getApplicationContext(), true, "User Accepted ad");
            activity.finish();
        }
    }
}
