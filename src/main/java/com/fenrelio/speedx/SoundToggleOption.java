/*
 * Options-menu toggle for sound effects. It keeps the sound-FX preference and SoundManager in
 * step. Writes go to the default shared preferences first and then to SoundManager. getState
 * reports 1 or 0 from the stored flag.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenrelio.util.SoundManager;

final class SoundToggleOption extends MenuListenerBase {
    private MainMenu menu;

    SoundToggleOption(MainMenu menu) {
        super(menu);
        this.menu = menu;
    }

    @Override
    public void setEnabled(boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(menu.gameActivity.getString(R.string.preferenceKeySoundFX), enabled);
        // The preference is committed before SoundManager changes, so a stored value exists even
        // if applying it fails.
        editor.commit();
        SoundManager.getInstance().setEnabled(enabled);
    }

    @Override
    public int getState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        // When nothing has been stored yet, the default of true makes the state 1, so sound starts
        // on.
        return prefs.getBoolean(menu.gameActivity.getString(R.string.preferenceKeySoundFX),
                                        true) ? 1 : 0;
    }
}
