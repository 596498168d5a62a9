/*
 * Keeps an on/off menu setting as a boolean in the default shared preferences, under the key named
 * by the preferenceKeyMusic string. setEnabled writes the boolean, and getState turns it into 1 or
 * 0 for the menu.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class VibrationPreference extends MenuListenerBase {
    private MainMenu menu;

    VibrationPreference(MainMenu menu) {
        super(menu);
        this.menu = menu;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the preference is stored; nothing else is changed here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(menu.gameActivity.getString(R.string.preferenceKeyMusic), enabled);
        // commit writes the value before returning, so the next getState reads it.
        editor.commit();
    }

    @Override
    public int getState() {
        // Reports 1 (on) while nothing is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        // Example: a stored false gives 0, and a stored true gives 1.
        return prefs.getBoolean(menu.gameActivity.getString(R.string.preferenceKeyMusic), true) ? 1
                        : 0;
    }
}
