/*
 * Callable that loads purchase history for one SKU type and passes the result onward inside a
 * runnable. call() always returns null.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

class BillingClientImpl$14 implements Callable<Void> {
    final BillingClientImpl this$0;
    final String val$skuType;
    final PurchaseHistoryResponseListener val$listener;

    BillingClientImpl$14(final BillingClientImpl billingClientImpl, final String s, final PurchaseHistoryResponseListener purchaseHistoryResponseListener) {
        this.this$0 = billingClientImpl;
        this.val$skuType = s;
        this.val$listener = purchaseHistoryResponseListener;
    }
    
    @Override
    public Void call() {
        final BillingClientImpl billingClientImpl = this.this$0;
        // The lookup runs inside call(), so it completes before the result runnable is built.
        final BillingClientImpl.PurchaseHistoryResult purchaseHistoryResult = BillingClientImpl.access$700(billingClientImpl, this.val$skuType);
        // BillingClientImpl$14$1 receives this instance, through which it can reach val$listener,
        // together with the fetched result.
        BillingClientImpl.access$500(billingClientImpl, new BillingClientImpl$14$1(this, purchaseHistoryResult));
        return null;
    }
}
