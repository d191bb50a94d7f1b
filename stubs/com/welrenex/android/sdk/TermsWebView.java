// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the terms screen's plain WebView.
package com.welrenex.android.sdk;

import android.content.Context;
import android.webkit.WebView;

class TermsWebView extends WebView {
    TermsWebView(Context context) { super(context); }
}
