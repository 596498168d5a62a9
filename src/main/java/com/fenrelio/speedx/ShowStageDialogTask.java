package com.fenrelio.speedx;

/** Task to show a dialog. */
final class ShowStageDialogTask implements Runnable {

    /** Activity. */
    private GameActivity activity;
    /** Value. */
    private int value;

    /**
     * Creates new task to show dialog.
     * @param activity activity
     * @param value   value
     */
    ShowStageDialogTask(final GameActivity activity, final int value) {
        this.activity = activity;
        this.value = value;
    }

    /** Runs for showing dialog. */
    @Override
    public void run() {
        // Must be set before the dialog shows, because RestartStageListener reads pendingValue when
        // the positive button is clicked.
        activity.pendingValue = value;
        activity.showDialog(GameActivity.DIALOG_STAGE);
    }
}
