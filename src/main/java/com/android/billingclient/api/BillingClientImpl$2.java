/*
 * Callable that fetches a Bundle for one SKU by calling zzh.zzb with the package name, the SKU,
 * the fixed type "subs" and the captured extra params.
 */
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

class BillingClientImpl$2 implements Callable<Bundle> {
    final BillingClientImpl this$0;
    final String val$sku;
    final Bundle val$extraParamsFinal;

    BillingClientImpl$2(final BillingClientImpl billingClientImpl, final String s, final Bundle bundle) {
        this.this$0 = billingClientImpl;
        this.val$sku = s;
        this.val$extraParamsFinal = bundle;
    }
    
    @Override
    public Bundle call() throws Exception {
        // Exceptions from zzh.zzb are not caught here and propagate out of call(), as its throws
        // clause allows.
        return this.this$0.zzh.zzb(8, this.this$0.zze.getPackageName(), this.val$sku, "subs", this.val$extraParamsFinal);
    }
}
