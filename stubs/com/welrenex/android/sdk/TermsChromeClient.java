// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the terms screen's plain WebChromeClient.
package com.welrenex.android.sdk;

import android.webkit.WebChromeClient;

class TermsChromeClient extends WebChromeClient {
    TermsChromeClient(TermsAndConditionsActivity activity) {
    }
}
