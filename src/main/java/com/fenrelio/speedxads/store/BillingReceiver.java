/*
 * Copies each received broadcast, keeping its action and extras, and points the copy at
 * BillingService. It then starts that service, whose onStartCommand dispatches on the action.
 */
package com.fenrelio.speedxads.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's billing broadcasts (response codes, purchase notices, purchase states)
 * and hands each to BillingService as a command.
 */
public final class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, BillingService.class));
    }
}
