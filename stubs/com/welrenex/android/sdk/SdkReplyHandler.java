// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// passes what OCService sends its clients to the SDK's result receivers as Bundles, "message"
// naming the message; the eligibility answer also goes on as the registration status.
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class SdkReplyHandler extends Handler {
    private static final String[] NAMES = {null, null, null, "eligibility", "termsAccepted", "termsDeclined", "exitAdStatus"};
    private final WelrenexSDK sdk;

    SdkReplyHandler(WelrenexSDK sdk) {
        super(Looper.getMainLooper());
        this.sdk = sdk;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what < 3 || msg.what >= NAMES.length) {
            return;
        }
        Bundle result = new Bundle(msg.getData());
        result.putString("message", NAMES[msg.what]);
        sdk.notifyResultReceivers(result);
        if (msg.what == 3) {
            sdk.sendRegistrationStatus(result.getInt("response"));
        }
    }
}
