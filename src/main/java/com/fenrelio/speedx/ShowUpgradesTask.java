/*
 * Runnable that shows the activity's prebuilt upgradeDialog. The paused flag is read only when
 * run() executes, so a task queued before a pause does nothing.
 */
package com.fenrelio.speedx;

/** Defers dialog invocation. */
final class ShowUpgradesTask implements Runnable {

    /** Activity. */
    private GameActivity activity;

    /**
     * Creates delayed task for showing a dialog.
     * @param activity activity object
     */
    ShowUpgradesTask(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows dialog.
     */
    @Override
    public void run() {
        // Skipped if the activity was paused before this ran.
        if (!activity.paused) {
            activity.upgradeDialog.show();
        }
    }
}
