/*
 * Asks the billing service whether in-app billing is supported and reports the answer through
 * PurchaseNotifier.notifyBillingSupported. execute builds the request bundle, sends it
 * synchronously and reads RESPONSE_CODE from the reply.
 */
package com.fenrelio.speedxads.store;

import android.os.Bundle;
import android.os.RemoteException;

import com.fenrelio.speedxads.store.Consts.ResponseCode;

final class CheckBillingSupportedRequest extends BillingRequest {
    private BillingService billingService;

    public CheckBillingSupportedRequest(BillingService billingService) {
        super(billingService, -1);
        this.billingService = billingService;
    }

    @Override
    protected final long execute() throws RemoteException {
        Bundle fetchCheckBillingSupport = makeRequestBundle("CHECK_BILLING_SUPPORTED");

        Bundle response = BillingService.marketBillingService.sendBillingRequest(fetchCheckBillingSupport);

        int responseCode = response.getInt("RESPONSE_CODE");

        // Billing counts as supported only when the code equals the ordinal of RESULT_OK, so the
        // declaration order of ResponseCode must match the service's numeric codes.
        boolean isSupported = responseCode == ResponseCode.RESULT_OK.ordinal();

        PurchaseNotifier.notifyBillingSupported(isSupported);

        return Consts.unknownRequestId;
    }
}
