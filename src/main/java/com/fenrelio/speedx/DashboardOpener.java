package com.fenrelio.speedx;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

final class DashboardOpener implements Runnable {
    private GameActivity activity;

    DashboardOpener(GameActivity gameActivity) {
        activity = gameActivity;
    }

    @SuppressWarnings("synthetic-access")
    public void run() {
        // Offline, a notification is shown and the notifier refreshed instead of opening the
        // dashboard. With online play disabled, the dialog that enables it appears only while not paused.
        if (activity.isOnlineEnabled()) {
            if (OpenFeint.isNetworkConnected()) {
                GoogleAnalyticsTracker.getInstance().trackPageView("of/dashboard");
                Dashboard.open();
            } else {
                OpenFeintInternal.getInstance().showOfflineNotification(0, "");
                activity.renderer.mainMenu.refreshMenus();
            }
        } else if (!activity.paused)
            activity.showDialog(GameActivity.DIALOG_ENABLE_ONLINE);
    }
}
