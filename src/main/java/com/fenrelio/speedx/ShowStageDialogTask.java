/*
 * Runnable that records a stage on the activity and then opens the stage dialog.
 * RestartStageListener later reads that stage when the positive button is clicked. If two of these
 * tasks run before the click, the later task's stage wins, since both write the same pendingStage
 * field.
 */
package com.fenrelio.speedx;

/** Task to show a dialog. */
final class ShowStageDialogTask implements Runnable {

    /** Activity. */
    private GameActivity activity;
    /** Stage. */
    private int stage;

    /**
     * Creates new task to show dialog.
     * @param activity activity
     * @param stage   stage
     */
    ShowStageDialogTask(final GameActivity activity, final int stage) {
        this.activity = activity;
        this.stage = stage;
    }

    /** Runs for showing dialog. */
    @Override
    public void run() {
        // Must be set before the dialog shows, because RestartStageListener reads pendingStage when
        // the positive button is clicked.
        activity.pendingStage = stage;
        activity.showDialog(GameActivity.DIALOG_STAGE);
    }
}
