/*
 * Dialog button handler that runs the activity's showUpgradesTask on the positive button only; any
 * other button leaves all state untouched.
 */
package com.fenrelio.speedx;

import android.content.DialogInterface;

/** Dialog click listener. */
final class OpenUpgradesListener implements DialogInterface.OnClickListener {
    /** Activity. */
    private GameActivity activity;

    /**
     * Creates new listener.
     * @param activity activity
     */
    OpenUpgradesListener(final GameActivity activity) {
        // Only the activity is stored, so showUpgradesTask is looked up when the click happens,
        // not when the listener is built.
        this.activity = activity;
    }

    /**
     * Called on dialog clicks.
     * @param dialog dialog
     * @param which  which button
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // Runs the upgrades task directly on the thread handling the click; other buttons do
            // nothing.
            activity.showUpgradesTask.run();
        }
    }
}
