/*
 * On/off menu option stored under pref_sound_choice in the default SharedPreferences. setEnabled
 * writes the flag and getState maps it to 1 or 0. Unlike MusicPreference, setEnabled only writes
 * the flag and tells the activity nothing.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Manages the sound set preference. */
final class SoundSetPreference extends MenuListenerBase {
    /** Main menu. */
    private MainMenu menu;

    /**
     * Creates new listener.
     *
     * @param target main menu
     */
    SoundSetPreference(final MainMenu target) {
        // The menu goes both to MenuListenerBase and to the local field, which is used to reach
        // the activity and its strings.
        super(target);
        this.menu = target;
    }

    /**
     * Updates shared preference.
     *
     * @param enabled sound set flag
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // commit() writes synchronously before this method returns.
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        editor.putBoolean(menu.gameActivity.getString(R.string.pref_sound_choice), enabled);
        editor.commit();
    }

    /**
     * Returns current state.
     *
     * @return current state
     */
    @Override
    public int getState() {
        // Unlike the invert tilt option, true maps to 1; a missing preference gives 0.
        return PreferenceManager.getDefaultSharedPreferences(menu.gameActivity)
            .getBoolean(menu.gameActivity.getString(R.string.pref_sound_choice), false)
            ? 1 : 0;
    }
}
