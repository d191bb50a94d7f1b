// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// serves one placeholder ad (a local data: page, nothing is fetched) while AppConfig's
// "adAvailable" is true, and reports the end of an ad to OCService (SEND_EXIT_AD_STATUS).
package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Each call reads adAvailable anew: requestAppWall gives status 1 with the placeholder url or 0
 * without one, showExitAd throws when there is none, and the two end methods differ only in the
 * reported adtype.
 */
class AdManager {
    static final String AD_URL = "data:text/html,<h1>Placeholder ad</h1>"
            + "<button onclick='Android.onAccept()'>Accept</button>"
            + "<button onclick='Android.onDecline()'>Decline</button>";
    static final String ACCEPT_URL = "data:text/html,<h1>Thank you</h1>";

    private static boolean available(Context context) {
        return AppConfig.prefs(context).getBoolean("adAvailable", true);
    }

    static Bundle requestAppWall(String funnelId, Context context) {
        Bundle response = new Bundle();
        response.putInt("status", available(context) ? 1 : 0);
        if (available(context)) {
            response.putString("url", AD_URL);
        }
        return response;
    }

    static void showExitAd(Context context, PendingIntent nextIntent, String funnelId) {
        if (!available(context)) {
            throw new IllegalStateException("No ad to show.");
        }
        Intent show = new Intent(context, FullScreenAd.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        show.putExtra("url", AD_URL).putExtra("onAcceptUrl", ACCEPT_URL).putExtra("funnelId", funnelId);
        show.putExtra("adId", 1).putExtra("nextIntent", nextIntent);
        context.startActivity(show);
    }

    static void endFullScreen(Context context, boolean success, String reason) {
        report(context, success, reason, "Full Screen Ad");
    }

    static void endAppWall(Context context, boolean success, String reason) {
        report(context, success, reason, "App Wall");
    }

    private static void report(Context context, boolean success, String reason, String adtype) {
        Intent status = new Intent(context, OCService.class).setAction("SEND_EXIT_AD_STATUS");
        status.putExtra("success", success).putExtra("reason", reason).putExtra("adtype", adtype);
        context.startService(status);
    }
}
