/*
 * Two-state menu option backed by the pref_playback_driver flag in the default SharedPreferences.
 * putEntry stores true for row 0 and false for any other row, then asks the activity to show its
 * loading dialog. getState turns the flag back into row 0 or 1, so a stored true always selects
 * the first row.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Manages the invert tilt preference. */
final class InvertTiltPreference extends MenuListenerBase {
    /** Main menu. */
    private MainMenu menu;

    /**
     * Creates new listener.
     * @param target main menu
     */
    InvertTiltPreference(final MainMenu target) {
        // The base class receives the same menu, and this class keeps its own reference to reach
        // gameActivity and its strings.
        super(target);
        this.menu = target;
    }

    /**
     * Updates shared preference.
     * @param value value to put in preference
     * @param feedback feedback
     */
    @Override
    public void putEntry(final int value, final String feedback) {
        // feedback is not used.
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        // The flag is true only for value 0. Any other value stores false, which getState reads
        // back as 1.
        editor.putBoolean(menu.gameActivity.getString(R.string.pref_playback_driver),
            (0 == value));
        editor.commit();
        // commit() writes synchronously, so the new setting is saved before the loading dialog
        // shows.
        menu.gameActivity.showLoadingDialog();
    }

    /**
     * Returns current state.
     * @return current state
     */
    @Override
    public int getState() {
        // Inverse of putEntry: true gives 0, false or missing gives 1.
        return PreferenceManager.getDefaultSharedPreferences(menu.gameActivity)
            .getBoolean(menu.gameActivity.getString(R.string.pref_playback_driver), false)
            ? 0 : 1;
    }
}
