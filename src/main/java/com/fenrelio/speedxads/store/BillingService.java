/*
 * Keeps the market binder and the queue of waiting requests in static fields, so all instances
 * share one binding. A request made while unbound is queued by bindAndQueue and sent in order once
 * onServiceConnected runs. Market broadcasts arrive through onStartCommand and are dispatched by
 * action: a notify fetches the purchase information, a state change is parsed and reported order
 * by order, and a response code is only logged.
 */
package com.fenrelio.speedxads.store;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.fenrelio.speedxads.store.Consts.PurchaseState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

/**
 * The game's side of in-app billing: binds the market's billing service and sends it requests;
 * the market's broadcasts come back through BillingReceiver as commands to this service.
 *
 * The activity keeps one instance: new BillingService(), setContext(activity), then
 * checkBillingSupported() once at start and requestPurchase(productId) for each purchase;
 * unbind() when it is destroyed. The answers go to the observer registered with PurchaseNotifier.
 */
public final class BillingService extends Service implements ServiceConnection {
    /**
     * Shared by every instance and by BillingRequest. Null means unbound or disconnected, and
     * runRequest then binds again.
     */
    static IMarketBillingService marketBillingService;

    /**
     * Requests waiting for the binder, sent first in, first out when it connects.
     */
    private static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /**
     * Source of the nonce sent with each purchase information request.
     */
    private static final Random random = new Random();

    public void setContext(Context context) {
        // Lets an instance made with new act as a Context of the activity, which bindService and
        // getPackageName need. It must be called before any request, and a second call throws,
        // because a ContextWrapper's base can be set only once.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing can bind to this service; it only receives started commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleCommand(intent, startId);
        }
        // The system does not recreate the service with a null intent after killing it, which is
        // also why a null intent is skipped above.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent, int startId) {
        String action = intent.getAction();
        if (Consts.ACTION_NOTIFY.equals(action)) {
            // The market sends one notification id per broadcast. It is wrapped in an array
            // because the request takes a list.
            String[] notifyIds = { intent.getStringExtra(Consts.NOTIFICATION_ID) };
            new GetPurchaseInformation(this, startId, notifyIds).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // A missing code extra reads as -1 and is logged as RESULT_ERROR, like any code
            // outside 0 to 6.
            Log.d("BillingService", "request " + intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1) + ": "
                    + Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
        }
    }

    /**
     * True means the request was sent or queued, not that billing is supported.
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupportedRequest(this).runRequest();
    }

    /**
     * True once the request is sent or queued. The checkout intent itself reaches the observer
     * through PurchaseNotifier.
     */
    public boolean requestPurchase(String productId) {
        return new RequestPurchase(this, productId).runRequest();
    }

    public void unbind() {
        // Cleared first, so any request made after this binds again instead of using a released
        // binder.
        marketBillingService = null;
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, and
            // that case is ignored.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
    }

    final boolean bindAndQueue(BillingRequest request) {
        // The explicit package limits the bind to the market app's billing service.
        Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        // bindService returns false when no such service can be bound. The request is then dropped
        // and never queued.
        if (!bindService(bind, this, Context.BIND_AUTO_CREATE)) {
            Log.w("BillingService", "no billing service to bind");
            return false;
        }
        pendingRequests.add(request);
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set before draining, so every queued request finds the binder.
        marketBillingService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        // Every queued request is removed. If one run clears the binder after a RemoteException,
        // the rest are removed without being sent.
        while ((request = pendingRequests.poll()) != null) {
            if (marketBillingService != null) {
                request.run();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped; the next runRequest binds again.
        marketBillingService = null;
    }

    /**
     * Each order of the market's report goes to PurchaseNotifier; the orders it notified about are
     * then confirmed, so the market stops repeating them.
     */
    private void purchaseStateChanged(int startId, String signedData) {
        // Ids of the orders that carry a notificationId, confirmed only after the whole report was
        // read.
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            // A report without an orders array gives null, and the loop below then runs zero
            // times.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.has("notificationId")) {
                    notifyIds.add(order.getString("notificationId"));
                }
                // Example: purchaseState 0 is PURCHASED, 2 is REFUNDED, and any unknown number is
                // reported as CANCELED. Each order is passed on as soon as it is read.
                PurchaseNotifier.purchaseResponse(this, PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            // Malformed data ends the method without a confirmation, even for the orders already
            // passed on before the bad one.
            Log.w("BillingService", "bad purchase report", e);
            return;
        }
        // The list is empty when no order had a notification id, and then no confirmation request
        // is sent.
        if (!notifyIds.isEmpty()) {
            new ConfirmNotifications(this, startId, notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    private static final class RequestPurchase extends BillingRequest {
        private final String productId;

        RequestPurchase(BillingService service, String productId) {
            // -1 marks a request made by the activity rather than by a service start.
            super(service, -1);
            this.productId = productId;
        }

        @Override
        protected long execute() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
            // Only reached through run, after marketBillingService was found non-null.
            Bundle response = marketBillingService.sendBillingRequest(request);
            PendingIntent purchaseIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // No checkout intent means the market refused the purchase. The response code is
            // logged and the unknown id -1 is returned.
            if (purchaseIntent == null) {
                Log.w("BillingService", "no checkout for " + productId + ": "
                        + Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
                return Consts.unknownRequestId;
            }
            // An empty Intent is passed as the second intent for the observer's checkout start.
            PurchaseNotifier.buyPageIntentResponse(purchaseIntent, new Intent());
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.unknownRequestId);
        }
    }

    private static final class GetPurchaseInformation extends BillingRequest {
        private final String[] notifyIds;

        GetPurchaseInformation(BillingService service, int startId, String[] notifyIds) {
            super(service, startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long execute() throws RemoteException {
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            // A new random nonce goes with each information request.
            request.putLong(Consts.BILLING_REQUEST_NONCE, random.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            Bundle response = marketBillingService.sendBillingRequest(request);
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.unknownRequestId);
        }
    }

    private static final class ConfirmNotifications extends BillingRequest {
        private final String[] notifyIds;

        ConfirmNotifications(BillingService service, int startId, String[] notifyIds) {
            super(service, startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long execute() throws RemoteException {
            // Tells the market that these notifications were handled, so it stops repeating them.
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            Bundle response = marketBillingService.sendBillingRequest(request);
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.unknownRequestId);
        }
    }
}
