// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// every device is eligible (1); the body says whether the terms were accepted. The answer goes
// to OCService (SEND_ELIGIBILITY_RESPONSE), which passes it to its bound clients.
package com.welrenex.android.sdk;

import android.content.Context;
import android.content.Intent;

class EligibilityChecker {
    static void checkEligibility(Context context) {
        Intent answer = new Intent(context, OCService.class).setAction("SEND_ELIGIBILITY_RESPONSE");
        answer.putExtra("eligibility", 1);
        answer.putExtra("body", "{\"eligible\":true,\"termsAccepted\":"
                + AppConfig.prefs(context).contains("acceptedTypes") + "}");
        context.startService(answer);
    }
}
