package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Manages difficulty selection. */
final class DifficultyPreference extends MenuListenerBase {

    /** Main menu. */
    private MainMenu menu;

    /**
     * Creates new listener.
     * @param target main menu
     */
    DifficultyPreference(final MainMenu target) {
        super(target);
        this.menu = target;
    }

    /**
     * Updates shared preference.
     * @param value difficulty level
     * @param description difficulty description
     */
    @Override
    public void putEntry(final int value, final String description) {
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        // The value is stored as given, with no range check. The description is not stored.
        editor.putInt(menu.gameActivity.getString(R.string.pref_difficulty),
            value);
        editor.commit();
    }

    /**
     * Returns current state.
     * @return current difficulty
     */
    @Override
    public int getState() {
        // If the preference was never set, difficulty 2 is returned.
        return PreferenceManager.getDefaultSharedPreferences(menu.gameActivity)
            .getInt(menu.gameActivity.getString(R.string.pref_difficulty),
                2);
    }
}
