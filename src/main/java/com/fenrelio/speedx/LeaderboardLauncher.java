package com.fenrelio.speedx;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

/** Shows OpenFeint leaderboards. */
final class LeaderboardLauncher implements Runnable {
    /** Game activity. */
    private GameActivity activity;

    /**
     * Creates a new task that shows leaderboards.
     * @param activity game activity
     */
    LeaderboardLauncher(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the leaderboards if network is available.
     */
    @Override
    public void run() {
        // Analytics records the page view only when the dashboard actually opens.
        if (OpenFeint.isNetworkConnected()) {
            GoogleAnalyticsTracker.getInstance().trackPageView("of/leaderboard");
            Dashboard.openLeaderboards();
        } else {
            // Offline: no dashboard opens, so the menu controller is reset after the notice.
            OpenFeintInternal.getInstance().showOfflineNotification(0, "");
            activity.renderer.mainMenu.resetSelection();
        }
    }
}
