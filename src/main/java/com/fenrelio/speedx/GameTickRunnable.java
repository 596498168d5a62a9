package com.fenrelio.speedx;

final class GameTickRunnable implements Runnable
{
    private GameActivity activity;
    
    GameTickRunnable(GameActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs on the activity only to remove its overlay views.
     */
    public final void run()
    {
        this.activity.removeOverlayViews();
    }
}
