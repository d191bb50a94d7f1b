// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// a fixed configuration; its SharedPreferences ("welrenex_standin") also hold what the other
// stand-in classes keep, and "adAvailable" (default true) decides whether an ad is to be had.
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class AppConfig {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("welrenex_standin", Context.MODE_PRIVATE);
    }

    /** Sets whether the stand-in has an ad to show. */
    public static void setAdAvailable(Context context, boolean available) {
        prefs(context).edit().putBoolean("adAvailable", available).commit();
    }

    static String getSdkKey(Context context) { return "standin-sdk-key"; }

    static Bundle loadParams(Context context) {
        Bundle params = new Bundle();
        params.putString("checkfrequency", getConfigValue("checkfrequency"));
        return params;
    }

    static String getConfigValue(String name) { return "checkfrequency".equals(name) ? "86400000" : null; }
}
