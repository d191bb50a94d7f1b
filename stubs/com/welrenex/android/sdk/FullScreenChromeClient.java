// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the full-screen ad's plain WebChromeClient.
package com.welrenex.android.sdk;

import android.webkit.WebChromeClient;

class FullScreenChromeClient extends WebChromeClient {
    FullScreenChromeClient(FullScreenAd activity) {
    }
}
