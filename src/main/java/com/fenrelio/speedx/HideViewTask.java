package com.fenrelio.speedx;

import android.view.View;

/**
 * Task performing hiding of the ad overlay.
 */
final class HideViewTask implements Runnable
{
    private GameActivity activity;

    /**
     * Initializes the task with the given activity.
     *
     * @param activity Activity to run the task in
     */
    HideViewTask(GameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Unlike ShowViewTask, this ignores overlayReady and skips animation; GONE also frees the
        // overlay's layout space.
        View overlay = activity.findViewById(R.id.tapjoy_overlay);

        if (overlay != null)
        {
            overlay.setVisibility(View.GONE);
        }
    }
}
