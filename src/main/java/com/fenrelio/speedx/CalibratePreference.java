/*
 * Backs a menu toggle with a boolean in the default shared preferences, stored under the string
 * resource paralax_enabled_key. setEnabled writes it, and getState reads it back as 1 or 0.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class CalibratePreference extends MenuListenerBase
{
    private MainMenu menu;
    
    CalibratePreference(MainMenu menu)
    {
        super(menu);
        this.menu = menu;
    }
    
    /**
     * commit() writes synchronously, so getState sees the new value at once.
     */
    @Override
    public final void setEnabled(boolean isEnabled)
    {
        // The key text is looked up from resources on each call, so both methods use the same key.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        editor.putBoolean(menu.gameActivity.getString(R.string.paralax_enabled_key), isEnabled);
        editor.commit();
    }
    
    @Override
    public final int getState()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        // A missing key reads as enabled, so calibration at start stays on until turned off.
        return prefs.getBoolean(menu.gameActivity.getString(R.string.paralax_enabled_key), true) ? 1 : 0;
    }
}
