/*
 * Runnable wrapper that refreshes the activity's achievements when it is run.
 */
package com.fenrelio.speedx;

final class RefreshAchievementsTask implements Runnable {
    private GameActivity activity;

    RefreshAchievementsTask(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    public void run() {
        GameActivity.refreshAchievements(activity);
    }
}
