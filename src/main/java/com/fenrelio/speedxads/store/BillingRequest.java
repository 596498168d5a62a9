/*
 * Base of all billing requests. runRequest sends through the shared marketBillingService when it
 * is set, and otherwise asks BillingService to bind and queue the request. run calls the
 * subclass's execute and logs the request id it returns. A RemoteException clears the shared
 * binder, so the next request binds again.
 */
package com.fenrelio.speedxads.store;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * One request to the market's billing service. It is sent at once when the service is bound;
 * otherwise BillingService binds it and sends the request when it connects.
 */
abstract class BillingRequest {
    private final BillingService service;
    /**
     * Only used in the log line; requests made by the activity pass -1.
     */
    private final int startId;

    BillingRequest(BillingService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    final boolean runRequest() {
        if (BillingService.marketBillingService != null) {
            return run();
        }
        // False when binding fails. True here means only that the request is queued, not that it
        // was sent.
        return service.bindAndQueue(this);
    }

    final boolean run() {
        try {
            long requestId = execute();
            Log.d("BillingService", getClass().getSimpleName() + " sent, request " + requestId + ", start " + startId);
            // True even when execute returned the unknown id -1, because only a RemoteException
            // counts as failure.
            return true;
        } catch (RemoteException e) {
            Log.w("BillingService", "billing service gone", e);
            BillingService.marketBillingService = null;
            return false;
        }
    }

    protected abstract long execute() throws RemoteException;

    /**
     * Every request bundle carries the method name, API version 1 and this app's package name;
     * subclasses add their own fields before sending.
     */
    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(Consts.BILLING_REQUEST_METHOD, method);
        request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
        request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, service.getPackageName());
        return request;
    }
}
