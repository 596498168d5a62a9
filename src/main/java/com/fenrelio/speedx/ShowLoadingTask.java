/*
 * Runnable that shows the activity's prebuilt loadingDialog unless the activity is paused; that
 * dialog object must already exist by the time the task runs.
 */
package com.fenrelio.speedx;

/** Defers dialog invocation. */
final class ShowLoadingTask implements Runnable {

    /** Activity. */
    private GameActivity activity;

    /**
     * Creates delayed task for showing a dialog.
     * @param activity activity object
     */
    ShowLoadingTask(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows dialog.
     */
    @Override
    public void run() {
        // Checked when the task runs, not when it is posted, so no dialog appears after a pause.
        if (!activity.paused) {
            activity.loadingDialog.show();
        }
    }
}
