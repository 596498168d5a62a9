/*
 * Reads and writes one int in the default shared preferences, under the key named by the
 * pref_difficulty string, for the main menu. putEntry stores the chosen value and getState reads
 * it back.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Manages the tilt smoothing choice. */
final class TiltSmoothingPreference extends MenuListenerBase {

    /** Main menu. */
    private MainMenu menu;

    /**
     * Creates new listener.
     * @param target main menu
     */
    TiltSmoothingPreference(final MainMenu target) {
        // The base class gets the menu too; this copy is kept so that its gameActivity can be
        // reached for preferences and strings.
        super(target);
        this.menu = target;
    }

    /**
     * Updates shared preference.
     * @param value smoothing level
     * @param description smoothing description
     */
    @Override
    public void putEntry(final int value, final String description) {
        // Each call opens a fresh editor on the default preferences of the menu's activity.
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        // The value is stored as given, with no range check. The description is not stored.
        editor.putInt(menu.gameActivity.getString(R.string.pref_difficulty),
            value);
        // commit updates the in-memory preferences before it returns, so a getState right after
        // this sees the new value.
        editor.commit();
    }

    /**
     * Returns current state.
     * @return current smoothing level
     */
    @Override
    public int getState() {
        // If the preference was never set, level 2 is returned.
        return PreferenceManager.getDefaultSharedPreferences(menu.gameActivity)
            .getInt(menu.gameActivity.getString(R.string.pref_difficulty),
                2);
    }
}
