// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// keeps the registration and the repeating-broadcast flag in SharedPreferences.
package com.welrenex.android.sdk;

import android.content.Context;

class RegistrationManager {
    private final Context context;

    RegistrationManager(Context context) { this.context = context; }

    static void setBroadcastRepeating(boolean repeating, Context context) {
        AppConfig.prefs(context).edit().putBoolean("broadcastRepeating", repeating).commit();
    }

    void register(int status, String sdkKey, String deviceId) {
        AppConfig.prefs(context).edit().putString("registration", status + " " + sdkKey + " " + deviceId).commit();
    }
}
