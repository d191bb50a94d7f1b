// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// a device id made once and kept in SharedPreferences.
package com.welrenex.android.sdk;

import android.content.Context;

import java.util.UUID;

class DeviceInfo {
    static String getDeviceId(Context context) {
        String id = AppConfig.prefs(context).getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            AppConfig.prefs(context).edit().putString("deviceId", id).commit();
        }
        return id;
    }
}
