// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// keeps the terms' acceptance or decline in SharedPreferences; answers 1 (accepted) or 0 (declined).
package com.welrenex.android.sdk;

import android.content.Context;

class TermsHelper {
    static int recordAcceptance(Context context, String acceptedTypes, String funnelId) {
        AppConfig.prefs(context).edit().putString("acceptedTypes", acceptedTypes)
                .putString("termsFunnelId", funnelId).commit();
        return 1;
    }

    static int recordDecline(Context context, String funnelId) {
        AppConfig.prefs(context).edit().remove("acceptedTypes").putString("termsFunnelId", funnelId).commit();
        return 0;
    }
}
