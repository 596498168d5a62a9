package com.fenrelio.speedx;

/**
 * The state controller's fallback: lifts the main menu's action lock (MainMenu.resetSelection).
 */
final class GameCallback implements Action
{
    private GameActivity activity;

    /**
     * Initializes the callback with the given activity.
     *
     * @param activity Activity to use
     */
    GameCallback(GameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void trigger()
    {
        // Runs directly on the caller's thread.
        activity.renderer.mainMenu.resetSelection();
    }
}
