/*
 * Runnable that delivers the outcome of an acknowledge request. It rebuilds a BillingResult from
 * the response code and debug message captured at construction and passes it to the enclosing
 * BillingClientImpl$18's listener.
 */
package com.android.billingclient.api;

class BillingClientImpl$18$2 implements Runnable {
    final BillingClientImpl$18 this$1;
    final int val$responseCode;
    final String val$debugMessage;

    BillingClientImpl$18$2(final BillingClientImpl$18 this$1, final int val$responseCode, final String val$debugMessage) {
        this.this$1 = this$1;
        this.val$responseCode = val$responseCode;
        this.val$debugMessage = val$debugMessage;
    }
    
    @Override
    public void run() {
        // The listener is read through this$1 when run() executes, not copied at construction.
        final AcknowledgePurchaseResponseListener val$listener = this.this$1.val$listener;
        final BillingResult.Builder transientBillingResult = BillingResult.newBuilder();
        transientBillingResult.setResponseCode(this.val$responseCode);
        transientBillingResult.setDebugMessage(this.val$debugMessage);
        val$listener.onAcknowledgePurchaseResponse(transientBillingResult.build());
    }
}
