package com.fenrelio.speedx;

/**
 * Callback forwarding to the renderer's scene manager.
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
