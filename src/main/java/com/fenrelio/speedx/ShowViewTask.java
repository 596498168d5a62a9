package com.fenrelio.speedx;

import android.view.View;

/**
 * Task performing display of the ad overlay.
 */
final class ShowViewTask implements Runnable
{
    private GameActivity activity;

    /**
     * Initializes the task with the given activity.
     *
     * @param activity Activity to run the task in
     */
    ShowViewTask(GameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Does nothing until the activity marks the overlay ready.
        if (activity.overlayReady)
        {
            View overlay = activity.findViewById(R.id.tapjoy_overlay);

            // The overlay view may be absent from the current layout.
            if (overlay != null)
            {
                // Fading in only on a visibility change keeps repeated runs from restarting the
                // animation.
                if (overlay.getVisibility() != View.VISIBLE)
                {
                    overlay.setVisibility(View.VISIBLE);
                    overlay.startAnimation(activity.fadeInAnimation);
                }
            }
        }
    }
}
