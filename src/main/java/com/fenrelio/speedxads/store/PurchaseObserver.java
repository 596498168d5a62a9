/*
 * Base class for purchase callbacks: subclasses implement onBillingSupported and
 * onPurchaseSucceeded, while the store package calls startPurchaseIntent to launch the billing UI
 * from the activity and postPurchaseState to deliver results on the Handler's thread. The
 * constructor resolves the reflective methods once, and startPurchaseIntent reuses them and the
 * shared pendingArgs array on every call.
 */
package com.fenrelio.speedxads.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.fenrelio.speedxads.store.Consts.PurchaseState;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
    private final Activity activity;
    private final Handler handler;

    /**
     * Argument array for startIntentSender, reused across calls: the intent sender, the fill-in
     * intent, then the flags mask, the flags values and the extra flags.
     */
    private Object[] pendingArgs = new Object[5];
    private Method startIntentSenderMethod;
    private Method getIntentSenderMethod;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;

        // Looks up Activity.startIntentSender(IntentSender, Intent, int, int, int) and
        // PendingIntent.getIntentSender by reflection; any of the caught exceptions leaves
        // startIntentSenderMethod null.
        try {
            Class[] paramTypes = new Class[]{Class.forName("android.content.IntentSender"), Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
            startIntentSenderMethod = this.activity.getClass().getMethod("startIntentSender", paramTypes);
            getIntentSenderMethod = PendingIntent.class.getMethod("getIntentSender");
        } catch (SecurityException e) {
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            startIntentSenderMethod = null;
        } catch (ClassNotFoundException e) {
            startIntentSenderMethod = null;
        }
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseSucceeded(String productId);

    final void startPurchaseIntent(PendingIntent intent, Intent intentOrNull) {
        // Nothing is launched when getIntentSenderMethod is null, and launch failures are only
        // logged, never rethrown.
        if (getIntentSenderMethod != null) {
            if (startIntentSenderMethod != null) {
                try {
                    pendingArgs[0] = getIntentSenderMethod.invoke(intent);
                    pendingArgs[1] = intentOrNull;
                    // All three flag arguments are zero, so no Intent flags are changed.
                    pendingArgs[2] = Integer.valueOf(0);
                    pendingArgs[3] = Integer.valueOf(0);
                    pendingArgs[4] = Integer.valueOf(0);
                    startIntentSenderMethod.invoke(activity, pendingArgs);
                } catch (Exception e) {
                    Log.e("PurchaseObserver", "error starting activity", e);
                }
            } else {
                try {
                    intent.send(activity, 0, intentOrNull);
                } catch (PendingIntent.CanceledException e) {
                    Log.e("PurchaseObserver", "error starting activity", e);
                }
            }
        }
    }

    /**
     * Posting through the handler makes the observer callback run on the handler's thread instead
     * of the caller's.
     */
    final void postPurchaseState(PurchaseState state, String productId, long postDate, String developerPayload) {
        handler.post(new PurchaseNotifyTask(this, state, productId, postDate, developerPayload));
    }
}
