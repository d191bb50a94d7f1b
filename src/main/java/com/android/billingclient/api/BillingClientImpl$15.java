/*
 * Runnable that reports a timeout to a purchase-history listener by passing
 * BillingResults.SERVICE_TIMEOUT and null for the second argument, so that listener must accept
 * null there.
 */
package com.android.billingclient.api;

class BillingClientImpl$15 implements Runnable {
    final PurchaseHistoryResponseListener val$listener;

    BillingClientImpl$15(final BillingClientImpl billingClientImpl, final PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        this.val$listener = purchaseHistoryResponseListener;
    }
    
    @Override
    public void run() {
        this.val$listener.onPurchaseHistoryResponse(BillingResults.SERVICE_TIMEOUT, null);
    }
}
