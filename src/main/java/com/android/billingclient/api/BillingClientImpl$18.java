/*
 * Callable that acknowledges one purchase by sending the package name, the purchase token and
 * extra params built from the params and zzb through zzh.zzd. It then hands a runnable to
 * access$500 that carries either the caught exception or the response code and debug message
 * parsed from the reply. call() returns null on both paths, so results reach the caller only
 * through the listener.
 */
package com.android.billingclient.api;

import android.os.Bundle;

import com.android.billingclient.util.BillingHelper;

import java.util.concurrent.Callable;

class BillingClientImpl$18 implements Callable<Void> {
    final BillingClientImpl this$0;
    final AcknowledgePurchaseParams val$acknowledgePurchaseParams;
    final AcknowledgePurchaseResponseListener val$listener;

    BillingClientImpl$18(final BillingClientImpl billingClientImpl, final AcknowledgePurchaseParams acknowledgePurchaseParams, final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        this.this$0 = billingClientImpl;
        this.val$acknowledgePurchaseParams = acknowledgePurchaseParams;
        this.val$listener = acknowledgePurchaseResponseListener;
    }
    
    @Override
    public Void call() {
        Bundle response;
        try {
            response = this.this$0.zzh.zzd(9, this.this$0.zze.getPackageName(), this.val$acknowledgePurchaseParams.getPurchaseToken(), BillingHelper.constructExtraParamsForAcknowledgePurchase(this.val$acknowledgePurchaseParams, this.this$0.zzb));
        }
        catch (Exception ex) {
            // Passing the exception lets BillingClientImpl$18$1 log it before reporting
            // SERVICE_DISCONNECTED.
            BillingClientImpl.access$500(this.this$0, new BillingClientImpl$18$1(this, ex));
            return null;
        }
        // Code and message are both read from the reply here, before the runnable is built, so the
        // runnable holds only plain values.
        BillingClientImpl.access$500(this.this$0, new BillingClientImpl$18$2(this, BillingHelper.getResponseCodeFromBundle(response, "BillingClient"), BillingHelper.getDebugMessageFromBundle(response, "BillingClient")));
        return null;
    }
}
