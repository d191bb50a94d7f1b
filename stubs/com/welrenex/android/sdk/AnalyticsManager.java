// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// hands out the one tracker.
package com.welrenex.android.sdk;

import android.content.Context;

class AnalyticsManager {
    private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    private final AnalyticsTracker tracker = new AnalyticsTracker();

    static AnalyticsManager getInstance(Context context) { return INSTANCE; }

    AnalyticsTracker getTracker() { return tracker; }
}
