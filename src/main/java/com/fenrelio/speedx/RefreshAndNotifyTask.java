/*
 * Refreshes achievements, then shows the sync-enabled message, in that order, as one queued task.
 */
package com.fenrelio.speedx;

final class RefreshAndNotifyTask implements Runnable {
    private GameActivity activity;

    RefreshAndNotifyTask(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override
    public void run() {
        GameActivity.refreshAchievements(activity);
        GameActivity.showMessage(activity, R.string.text_sync_enable);
    }
}
