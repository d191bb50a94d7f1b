package com.welrenex.android.sdk;

import android.webkit.JavascriptInterface;

class FullScreenAdJavascriptInterface {

    final FullScreenAd fullScreenAd;

    FullScreenAdJavascriptInterface(FullScreenAd fullScreenAd) {
        this.fullScreenAd = fullScreenAd;
    }

    @JavascriptInterface
    public void onAccept() {
        // the bridge is called on a thread of its own, and a WebView only on its UI thread
        fullScreenAd.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fullScreenAd.webView.loadUrl(fullScreenAd.acceptUrl);
            }
        });
        fullScreenAd.finishRequested = true;
        fullScreenAd.reportEvent("CLICK");

    }

    @JavascriptInterface
    public void onDecline() {
        AdManager.endFullScreen(fullScreenAd.getApplicationContext(), true, "User Declined ad");
        fullScreenAd.reportEvent("SKIP");
        fullScreenAd.finish();
    }
}
