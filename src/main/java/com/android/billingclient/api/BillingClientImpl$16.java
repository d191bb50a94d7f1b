/*
 * Callable that asks to load a rewarded SKU. It builds an extra-params Bundle from the SKU
 * details' reward token and three client fields, then sends it with the package name, SKU and type
 * through zzh.zza. The reply Bundle is turned into a BillingResult. Whether zzh.zza throws or
 * answers, a runnable describing the outcome is handed to access$500, and call() returns null.
 */
package com.android.billingclient.api;

import android.os.Bundle;

import com.android.billingclient.util.BillingHelper;

import java.util.concurrent.Callable;

class BillingClientImpl$16 implements Callable<Void> {
    final BillingClientImpl this$0;
    final RewardLoadParams val$params;
    final RewardResponseListener val$listener;

    BillingClientImpl$16(final BillingClientImpl billingClientImpl, final RewardLoadParams rewardLoadParams, final RewardResponseListener rewardResponseListener) {
        this.this$0 = billingClientImpl;
        this.val$params = rewardLoadParams;
        this.val$listener = rewardResponseListener;
    }
    
    @Override
    public Void call() {
        // Only the reward token comes from the params; zzf, zzg and zzb are read from the client
        // as they stand.
        final Bundle extraParams = BillingHelper.constructExtraParamsForLoadRewardedSku(this.val$params.getSkuDetails().rewardToken(), this.this$0.zzf, this.this$0.zzg, this.this$0.zzb);
        Bundle response;
        try {
            response = this.this$0.zzh.zza(6, this.this$0.zze.getPackageName(), this.val$params.getSkuDetails().getSku(), this.val$params.getSkuDetails().getType(), null, extraParams);
        }
        catch (Exception ex) {
            // Any exception ends the call here, and BillingClientImpl$16$1 is given only this
            // instance, not the exception.
            BillingClientImpl.access$500(this.this$0, new BillingClientImpl$16$1(this));
            return null;
        }
        // Both the code and the message are read from the same reply Bundle under the
        // "BillingClient" tag.
        final BillingResult.Builder transientBillingResult = BillingResult.newBuilder();
        transientBillingResult.setResponseCode(BillingHelper.getResponseCodeFromBundle(response, "BillingClient"));
        transientBillingResult.setDebugMessage(BillingHelper.getDebugMessageFromBundle(response, "BillingClient"));
        final BillingResult transientBillingResult2 = transientBillingResult.build();
        BillingClientImpl.access$500(this.this$0, new BillingClientImpl$16$2(this, transientBillingResult2));
        return null;
    }
}
