package com.fenrelio.speedx;

/**
 * Base class for menu listeners.
 */
abstract class MenuListenerBase implements PrefsAccess
{
    private MainMenu menu;

    /**
     * Creates a listener for the given menu.
     *
     * @param m Menu to listen actions from
     */
    MenuListenerBase(MainMenu m)
    {
        // Set once; no method shown here changes it.
        menu = m;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putEntry(int enumValue, String value)
    {
        // not implemented
    }
}
