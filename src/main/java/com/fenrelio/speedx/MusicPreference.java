/*
 * On/off menu option for music. setEnabled stores the flag in the default SharedPreferences and
 * applies it at once through setMusicEnabled; getState reads the same key back as 1 or 0.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class MusicPreference extends MenuListenerBase {
    private MainMenu menu;

    MusicPreference(MainMenu menu) {
        super(menu);
        this.menu = menu;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The flag is stored under preferenceKeyVibrate.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(menu.gameActivity.getString(R.string.preferenceKeyVibrate), enabled);
        // commit() completes before setMusicEnabled is called, so the saved value and the playing
        // state change within the same call.
        editor.commit();

        menu.gameActivity.setMusicEnabled(enabled);
    }

    @Override
    public int getState() {
        // Reports 1 (on) while nothing is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        return prefs.getBoolean(menu.gameActivity.getString(R.string.preferenceKeyVibrate), true) ? 1
                        : 0;
    }
}
