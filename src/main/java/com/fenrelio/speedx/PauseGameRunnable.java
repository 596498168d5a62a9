package com.fenrelio.speedx;

final class PauseGameRunnable implements Runnable
{
    private GameActivity activity;
    
    PauseGameRunnable(GameActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Wraps renderer.queuePause() so it can be posted to run later.
     */
    public final void run()
    {
    	activity.renderer.queuePause();
    }
}
