/*
 * Runnable that tells the captured reward listener the request timed out, passing
 * BillingResults.SERVICE_TIMEOUT as its only result.
 */
package com.android.billingclient.api;

class BillingClientImpl$17 implements Runnable {
    final RewardResponseListener val$listener;

    BillingClientImpl$17(final BillingClientImpl billingClientImpl, final RewardResponseListener rewardResponseListener) {
        this.val$listener = rewardResponseListener;
    }
    
    @Override
    public void run() {
        this.val$listener.onRewardResponse(BillingResults.SERVICE_TIMEOUT);
    }
}
