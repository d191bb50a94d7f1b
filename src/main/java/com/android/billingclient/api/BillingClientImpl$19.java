/*
 * Runnable that reports BillingResults.SERVICE_TIMEOUT to the captured acknowledge-purchase
 * listener. It keeps no other state, so each run calls the listener once with that same result.
 */
package com.android.billingclient.api;

class BillingClientImpl$19 implements Runnable {
    final AcknowledgePurchaseResponseListener val$listener;

    BillingClientImpl$19(final BillingClientImpl billingClientImpl, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        this.val$listener = acknowledgePurchaseResponseListener;
    }
    
    @Override
    public void run() {
        this.val$listener.onAcknowledgePurchaseResponse(BillingResults.SERVICE_TIMEOUT);
    }
}
