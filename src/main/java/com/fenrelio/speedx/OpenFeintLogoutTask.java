/*
 * Logs the OpenFeint user out and then always shows the sync-disabled message.
 */
package com.fenrelio.speedx;

import com.openfeint.api.OpenFeint;

final class OpenFeintLogoutTask implements Runnable {
    private GameActivity activity;

    OpenFeintLogoutTask(GameActivity gameActivity) {
        this.activity = gameActivity;
    }

    @Override
    public void run() {
        try {
            OpenFeint.logoutUser();
        } catch (Throwable t) {
            // logout failures are ignored
        }

        GameActivity.showMessage(activity, R.string.text_sync_disable);
    }
}
