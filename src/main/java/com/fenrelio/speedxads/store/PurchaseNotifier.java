/*
 * Static relay between BillingService and one PurchaseObserver. The observer is set, cleared and
 * called under the class lock, so register, unregister and the two direct notifications never
 * overlap. Purchase results instead start a new thread with a PurchaseResultTask for each result.
 */
package com.fenrelio.speedxads.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fenrelio.speedxads.store.Consts.PurchaseState;

/**
 * Holds the one observer of billing answers: billing support, the checkout to start, and the
 * purchase results, which are recorded on a worker thread before the observer hears of them.
 */
public final class PurchaseNotifier {
    /**
     * At most one observer is held; a second register replaces the first.
     */
    static PurchaseObserver observer;

    private PurchaseNotifier() {
    }

    public static synchronized void register(PurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    /**
     * Only the registered observer can clear itself, so an old observer unregistering late leaves
     * a newer one in place.
     */
    public static synchronized void unregister(PurchaseObserver purchaseObserver) {
        if (observer == purchaseObserver) {
            observer = null;
        }
    }

    static synchronized void notifyBillingSupported(boolean supported) {
        // With no observer registered, the notification is dropped.
        if (observer != null) {
            observer.onBillingSupported(supported);
        }
    }

    static synchronized void buyPageIntentResponse(PendingIntent intent, Intent intentOrNull) {
        if (observer != null) {
            observer.startPurchaseIntent(intent, intentOrNull);
        }
    }

    static void purchaseResponse(Context context, PurchaseState state, String productId, long purchaseTime, String developerPayload) {
        // Not synchronized: each order gets its own thread, so the results of one report can reach
        // the observer in any order.
        new Thread(new PurchaseResultTask(state, context, productId, purchaseTime, developerPayload)).start();
    }
}
