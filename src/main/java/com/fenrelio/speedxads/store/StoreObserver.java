package com.fenrelio.speedxads.store;

import android.app.Activity;
import android.os.Handler;

/**
 * The store's observer as the game names it: a PurchaseObserver.
 */
public abstract class StoreObserver extends PurchaseObserver {
    public StoreObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }
}
