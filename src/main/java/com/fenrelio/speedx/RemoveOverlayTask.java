/*
 * Runnable wrapper that lets a call to removeOverlayViews be posted and run later on the held
 * activity.
 */
package com.fenrelio.speedx;

final class RemoveOverlayTask implements Runnable
{
    private GameActivity activity;
    
    RemoveOverlayTask(GameActivity activity)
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
