/*
 * Listens to the disable-online question. A positive answer calls setOnlineEnabled(false, false),
 * which stores the choice, starts a logout thread and refreshes the menu labels.
 */
package com.fenrelio.speedx;

import android.content.DialogInterface;

/** Handles confirm dialog. */
final class DisableOnlineListener implements DialogInterface.OnClickListener {
    /** Main activity. */
    private GameActivity activity;

    /**
     * Creates listener.
     *
     * @param activity activity
     */
    DisableOnlineListener(final GameActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when button is clicked.
     *
     * @param dialog clicked dialog
     * @param which button index
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button disables online play; any other button leaves it unchanged.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The silent argument only has an effect when enabling, so false here adds nothing
            // more.
            activity.setOnlineEnabled(false, false);
        }
    }
}
