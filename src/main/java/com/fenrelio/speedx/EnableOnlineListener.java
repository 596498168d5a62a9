/*
 * Listens to the enable-online question. A positive answer first clears the dialog's dismiss
 * listener, then calls setOnlineEnabled(true, false). That stores the choice, initialises the
 * online services, starts the achievements refresh and, because silent is false, also starts the
 * refresh-and-notify thread.
 */
package com.fenrelio.speedx;

import android.app.Dialog;
import android.content.DialogInterface;

/** Handles confirm dialog. */
final class EnableOnlineListener implements DialogInterface.OnClickListener {
    /** Main activity. */
    private GameActivity activity;

    /**
     * Creates listener.
     *
     * @param activity activity
     */
    EnableOnlineListener(final GameActivity activity) {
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
        // The dismiss listener is cleared first, so dismissing after a confirm does not run that
        // handler as well.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            ((Dialog) dialog).setOnDismissListener(null);
            activity.setOnlineEnabled(true, false);
        }
    }
}
