// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// OCService's side of the Messenger: message 1 registers the sender's replyTo as a client,
// message 2 unregisters it.
package com.welrenex.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ServiceReplyHandler extends Handler {
    private final OCService service;

    ServiceReplyHandler(OCService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1 && msg.replyTo != null) {
            service.clients.add(msg.replyTo);
        } else if (msg.what == 2) {
            service.clients.remove(msg.replyTo);
        }
    }
}
