// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// keeps the events it is told in memory (nothing is sent anywhere) and the repeating flag in
// SharedPreferences.
package com.welrenex.android.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsTracker {
    /** The events logged so far, oldest first, e.g. "SDKLaunch null". */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    static void sendAdEvent(AdEventParams params, Context context) { EVENTS.add("AdEvent " + params); }

    static void trackAdEvent(AdEventParams params, Context context) { EVENTS.add("AdEvent " + params); }

    static void cancelAlarms(Context context) { setRepeating(context, false); }

    static void setRepeating(Context context, boolean repeating) {
        AppConfig.prefs(context).edit().putBoolean("repeating", repeating).apply();
    }

    void logInstall(Context context) { EVENTS.add("Install"); }

    void logEvent(Context context, String name, Map<String, String> params) { EVENTS.add(name + " " + params); }
}
