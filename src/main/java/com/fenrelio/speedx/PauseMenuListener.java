package com.fenrelio.speedx;

/** Handles pause action. */
final class PauseMenuListener implements ValueListener {

    /** Game renderer object. */
    private SpeedxRenderer renderer;
    /** Host activity. */
    private GameActivity activity;

    /**
     * Creates listener.
     * @param renderer game renderer
     * @param activity activity
     */
    PauseMenuListener(final SpeedxRenderer renderer,
            final GameActivity activity) {
        this.renderer = renderer;
        this.activity = activity;
    }

    /**
     * Triggers choice action.
     * @param index action index
     */
    @Override
    public void onSelected(final int index) {
        // Touch state is cleared for every index, including ones that match no action.
        renderer.surfaceView.setOnTouchListener(null);
        if (0 == index) {
            // Resume keeps the current flight; index 1 restarts it; 2 goes back.
            renderer.state = RendererState.IN_PROGRESS;
            // The game's touch and key listener takes the view back from the pause menu.
            renderer.requestFocus();
            activity.dismissOverlays();
        } else if (1 == index) {
            renderer.transitionDone = true;
            renderer.previousState = RendererState.STARTING_NEW_GAME;
            activity.onRaceStart();
        } else if (2 == index) {
            renderer.returningToMenu = true;
        }
    }
}
