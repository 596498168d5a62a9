/*
 * Runnable that applies one purchase result. A PURCHASED state credits the product's pack through
 * CreditStore.addPack, and every state is then forwarded, if an observer is registered, through
 * postPurchaseState.
 */
package com.fenrelio.speedxads.store;

import android.content.Context;

import com.fenrelio.speedx.gamedata.CreditStore;
import com.fenrelio.speedxads.store.Consts.PurchaseState;

final class PurchaseResultTask implements Runnable {
    private Context context;
    private PurchaseState state;
    private String productId;
    private long purchaseTime;
    private String developerPayload;

    PurchaseResultTask(PurchaseState state, Context context, String productId, long purchaseTime, String developerPayload) {
        this.state = state;
        this.context = context;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    @Override
    public final void run() {
        if (PurchaseState.PURCHASED == state) {
            CreditStore.addPack(context, productId);
        }
        // The observer is read and used while holding the PurchaseNotifier.class lock, so the null
        // check and the call both see the same registration.
        synchronized (PurchaseNotifier.class) {
            if (PurchaseNotifier.observer != null) {
                PurchaseNotifier.observer.postPurchaseState(state, productId, purchaseTime, developerPayload);
            }
        }
    }
}
