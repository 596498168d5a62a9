/*
 * Maps a menu row value to two stored settings and back. putEntry writes an on/off flag under
 * autopilot_enabled_key and, when the flag is on, a mode under autopilot_mode_key. getState reads
 * both keys from the activity's default SharedPreferences to rebuild the row value.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class Glasses3dPreference extends MenuListenerBase
{
    private MainMenu menu;
    
    Glasses3dPreference(MainMenu menu)
    {
        super(menu);
        this.menu = menu;
    }
    
    /**
     * Menu value 0 turns the 3D glasses off; value n > 0 turns it on with mode n - 1.
     */
    @Override
    public final void putEntry(int value, String text)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        // When turning off, the mode key is left unwritten, so the last chosen mode comes back
        // when the 3D glasses are turned on again.
        if (0 == value)
        {
            editor.putBoolean(menu.gameActivity.getString(R.string.autopilot_enabled_key), false);
        }
        else
        {
            editor.putBoolean(menu.gameActivity.getString(R.string.autopilot_enabled_key), true);
            editor.putInt(menu.gameActivity.getString(R.string.autopilot_mode_key), value-1);
        }
        // commit() writes synchronously, so a getState call made right after putEntry sees the new
        // values.
        editor.commit();
    }
    
    /**
     * Inverse of putEntry: off gives 0, mode m gives m + 1, and a missing mode reads as 1.
     */
    @Override
    public final int getState()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        // A false or missing flag returns 0 before the mode key is read; with the flag on and mode
        // 2 stored, the result is 3.
        if (!prefs.getBoolean(menu.gameActivity.getString(R.string.autopilot_enabled_key), false))
            return 0;
        else
            return prefs.getInt(menu.gameActivity.getString(R.string.autopilot_mode_key), 0) + 1;
    }
}
