/*
 * Menu entry that stores a controller on/off choice as a boolean preference and connects or
 * disconnects the controller to match. It reports the saved choice back as state 1 or 0.
 */
package com.fenrelio.speedx;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class ControllerPreference extends MenuListenerBase
{
    private MainMenu menu;
    
    ControllerPreference(MainMenu menu)
    {
        super(menu);
        this.menu = menu;
    }
    
    @Override
    public final void putEntry(int value, String text)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity).edit();
        // Only the exact, case-sensitive text "ixrilia" stores true; any other text, including
        // null, stores false.
        editor.putBoolean(menu.gameActivity.getString(R.string.invert_y_axis_key), "ixrilia".equals(text));
        // commit() writes synchronously, so the value is stored before the controller calls below
        // run.
        editor.commit();
        if ("ixrilia".equals(text))
        {
            menu.pauseTransition();
            menu.gameActivity.connectController();
        }
        else
            menu.gameActivity.disconnectController();
    }
    
    @Override
    public final int getState()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu.gameActivity);
        // Reads the same key that putEntry writes; with nothing stored yet it reports 0.
        return prefs.getBoolean(menu.gameActivity.getString(R.string.invert_y_axis_key), false) ? 1 : 0;
    }
}
