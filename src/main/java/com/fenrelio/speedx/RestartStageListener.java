/*
 * Positive-button handler for the stage dialog, which passes the activity's pendingStage to the
 * main menu's restartStage. Because the stage is read at click time, the value restarted is the
 * last one that ShowStageDialogTask stored.
 */
package com.fenrelio.speedx;

import android.content.DialogInterface;

/** Handles item choice. */
final class RestartStageListener implements DialogInterface.OnClickListener {

    /** Activity. */
    private GameActivity activity;

    /**
     * Creates listener.
     * @param activity activity
     */
    RestartStageListener(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Called for the choice.
     * @param dialog dialog
     * @param which  choice code
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Restarts the stage stored by ShowStageDialogTask; other buttons do nothing.
            activity.renderer.mainMenu.restartStage(activity.pendingStage);
        }
    }
}
