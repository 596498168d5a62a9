/*
 * Runnable that hands one purchase outcome to a PurchaseObserver on whatever thread runs it;
 * PurchaseObserver.postPurchaseState queues it on the observer's Handler.
 */
package com.fenrelio.speedxads.store;

import com.fenrelio.speedxads.store.Consts.PurchaseState;

final class PurchaseNotifyTask implements Runnable {
    private PurchaseObserver owner;
    private PurchaseState state;
    private String productId;
    private long purchaseTime;
    private String developerPayload;

    PurchaseNotifyTask(PurchaseObserver owner, PurchaseState state, String productId, long purchaseTime, String developerPayload) {
        this.owner = owner;
        this.state = state;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    @Override
    public final void run() {
        // Only the PURCHASED state reaches the observer, and only with the product id; the
        // purchase time and developer payload are kept but not passed along.
        if (PurchaseState.PURCHASED == state) {
            owner.onPurchaseSucceeded(productId);
        }
    }
}
