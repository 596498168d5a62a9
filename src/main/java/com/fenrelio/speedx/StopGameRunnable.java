package com.fenrelio.speedx;

final class StopGameRunnable implements Runnable
{
    private GameActivity activity;
    
    StopGameRunnable(GameActivity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Wraps renderer.stopRenderLoop() so it can be posted to run later.
     */
    public final void run()
    {
    	activity.renderer.stopRenderLoop();
    }
}
