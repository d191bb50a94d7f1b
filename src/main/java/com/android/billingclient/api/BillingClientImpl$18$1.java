/*
 * Runnable used when acknowledging a purchase threw. It logs a warning with the exception text,
 * then reports BillingResults.SERVICE_DISCONNECTED to the listener of the enclosing
 * BillingClientImpl$18.
 */
package com.android.billingclient.api;

import com.android.billingclient.util.BillingHelper;

class BillingClientImpl$18$1 implements Runnable {
    final BillingClientImpl$18 this$1;
    final Exception val$e;

    BillingClientImpl$18$1(final BillingClientImpl$18 this$1, final Exception val$e) {
        this.this$1 = this$1;
        this.val$e = val$e;
    }
    
    @Override
    public void run() {
        final String value = String.valueOf(this.val$e);
        // The prefix "Error acknowledge purchase; ex: " is 32 characters, so the capacity
        // value.length() + 32 fits the whole message.
        BillingHelper.logWarn("BillingClient", new StringBuilder(value.length() + 32).append("Error acknowledge purchase; ex: ").append(value).toString());
        this.this$1.val$listener.onAcknowledgePurchaseResponse(BillingResults.SERVICE_DISCONNECTED);
    }
}
