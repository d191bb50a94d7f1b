package com.welrenex.android.sdk;

import android.webkit.JavascriptInterface;

class FullScreenAdJavascriptInterface {

    final FullScreenAd fullScreenAd;

    FullScreenAdJavascriptInterface(FullScreenAd fullScreenAd) {
        this.fullScreenAd = fullScreenAd;
    }

    @JavascriptInterface
    public void onAccept() {
        StringBuilder logMsg = new StringBuilder("Accept URL: ").append(fullScreenAd.acceptUrl);
        fullScreenAd.webView.loadUrl(fullScreenAd.acceptUrl);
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
