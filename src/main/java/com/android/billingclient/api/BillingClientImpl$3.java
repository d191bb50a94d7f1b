/*
 * ResultReceiver that turns a price-change confirmation result into a BillingResult. The incoming
 * result code becomes the response code, the debug message is read from the Bundle, and the built
 * result goes to the captured listener.
 */
package com.android.billingclient.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.billingclient.util.BillingHelper;

class BillingClientImpl$3 extends ResultReceiver {
    final PriceChangeConfirmationListener val$listener;

    BillingClientImpl$3(final BillingClientImpl billingClientImpl, final Handler handler, final PriceChangeConfirmationListener priceChangeConfirmationListener) {
        // The Handler given to ResultReceiver determines where onReceiveResult is posted.
        super(handler);
        this.val$listener = priceChangeConfirmationListener;
    }
    
    @Override
    public void onReceiveResult(final int responseCode, final Bundle bundle) {
        final BillingResult.Builder transientBillingResult = BillingResult.newBuilder();
        transientBillingResult.setResponseCode(responseCode);
        transientBillingResult.setDebugMessage(BillingHelper.getDebugMessageFromBundle(bundle, "BillingClient"));
        this.val$listener.onPriceChangeConfirmationResult(transientBillingResult.build());
    }
}
