package com.fenrelio.speedx;

import com.fenrelio.glu.view.GLSurfaceView;

/** Handles game over choice. */
final class GameOverListener implements ValueListener {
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
    GameOverListener(final SpeedxRenderer renderer, final GLSurfaceView view,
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
        view.setOnTouchListener(null);
        if (0 == index) {
            // The next race of the stage is set before the fade starts; the run after the fade
            // is reset with it.
            renderer.raceConfig = renderer.nextRaceConfig;
            renderer.transitionDone = true;
            renderer.previousState = RendererState.STARTING_NEW_GAME;
            activity.onRaceStart();
        } else if (1 == index) {
            // Index 1 opens upgrades and 2 goes back; other indexes only detach touch input.
            activity.showUpgrades();
        } else if (2 == index) {
            renderer.returningToMenu = true;
        }
    }
}
