// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the terms are a local placeholder page (nothing is fetched) whose buttons call the screen's
// JavascriptInterface.
package com.welrenex.android.sdk;

import android.content.Context;

class TermsUrlBuilder {
    TermsUrlBuilder(Context context) {
    }

    static String buildUrl(String termsVersion) {
        return "data:text/html,<h1>Terms and conditions " + termsVersion + "</h1>"
                + "<button onclick=\"Android.accept('EULA')\">Accept</button>"
                + "<button onclick='Android.decline()'>Decline</button>";
    }
}
