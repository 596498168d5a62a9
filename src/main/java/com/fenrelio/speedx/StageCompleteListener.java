/*
 * Acts on the choice made in the stage complete menu. Every choice first detaches the view's touch
 * listener. Choice 0 then asks the activity to show the upgrades, and choice 1 sets the renderer's
 * returningToMenu flag.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.view.GLSurfaceView;

/** Handles the choice in the stage complete menu. */
final class StageCompleteListener implements ValueListener {
    /** Game renderer object. */
    private SpeedxRenderer renderer;
    /** Game view. */
    private GLSurfaceView view;
    /** Host activity. */
    private GameActivity activity;

    /**
     * Creates listener.
     * @param renderer renderer
     * @param view game view
     * @param activity activity
     */
    StageCompleteListener(final SpeedxRenderer renderer, final GLSurfaceView view,
            final GameActivity activity) {
        this.renderer = renderer;
        this.view = view;
        this.activity = activity;
    }

    /**
     * Triggers choice action.
     * @param index action index
     */
    @Override
    public void onSelected(final int index) {
        // Done before either action, so the old listener stops getting touches from this view
        // whatever the index.
        view.setOnTouchListener(null);
        if (0 == index) {
            // Indexes other than 0 and 1 only detach touch input.
            activity.showUpgrades();
        } else if (1 == index) {
            // Only the flag is set here; nothing else happens for choice 1 in this method.
            renderer.returningToMenu = true;
        }
    }
}
