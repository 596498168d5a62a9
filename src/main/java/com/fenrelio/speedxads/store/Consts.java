/*
 * Names and numbers of the billing protocol, shared by BillingReceiver, BillingService and
 * BillingRequest. Both enums map the protocol's integers through their ordinals, so their
 * constants must stay in numeric order. Each enum has an int valueOf that returns a fallback
 * constant for an unknown number instead of throwing.
 */
package com.fenrelio.speedxads.store;

/**
 * Values of the market's in-app billing protocol, version 1: the response codes and purchase
 * states in the order of their numbers, and the names of requests, answers and broadcasts.
 */
final class Consts {
    /**
     * The ordinal is the protocol code: RESULT_OK is 0 and RESULT_ERROR is 6.
     */
    enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Overloads the built-in valueOf(String). Example: 3 gives RESULT_BILLING_UNAVAILABLE,
         * while -1 or 7 give RESULT_ERROR.
         */
        static ResponseCode valueOf(int code) {
            ResponseCode[] values = values();
            return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
        }
    }

    /**
     * The ordinal is the protocol state: PURCHASED is 0, CANCELED is 1 and REFUNDED is 2.
     */
    enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        static PurchaseState valueOf(int state) {
            PurchaseState[] values = values();
            // Example: 5 or -1 give CANCELED.
            return state >= 0 && state < values.length ? values[state] : CANCELED;
        }
    }

    /**
     * Returned when an answer has no request id or when no checkout was started.
     */
    static final long unknownRequestId = -1;

    static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * Set as the bind intent's package, so only this app's service is bound.
     */
    static final String MARKET_PACKAGE = "com.android.vending";

    // broadcasts from the market, forwarded by BillingReceiver to BillingService
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * Extra keys read from the forwarded broadcast intents.
     */
    static final String NOTIFICATION_ID = "notification_id";
    static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    static final String INAPP_REQUEST_ID = "request_id";
    static final String INAPP_RESPONSE_CODE = "response_code";

    // request and answer bundles
    static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    static final String BILLING_REQUEST_NONCE = "NONCE";
    static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * The PendingIntent that starts the market's checkout, passed on to the observer.
     */
    static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";

    private Consts() {
    }
}
