package com.fenrelio.speedx;

import com.fenrelio.glu.view.GLSurfaceView;

/** Handles new game choice. */
final class NewGameChoiceListener implements ValueListener {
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
    NewGameChoiceListener(final SpeedxRenderer renderer, final GLSurfaceView view,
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
        // Touch input is detached for every choice.
        view.setOnTouchListener(null);
        if (0 == index) {
            // The fade-out that follows resets the run, so the new game starts from fresh state.
            renderer.transitionDone = true;
            renderer.previousState = RendererState.STARTING_NEW_GAME;
            activity.onRaceStart();
        } else {
            // Every nonzero index goes back, not only 1.
            renderer.returningToMenu = true;
        }
    }
}
