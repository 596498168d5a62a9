package com.fenrelio.speedx;

/** Task to transition from game to the pause menu. */
final class PauseGameTask implements Runnable {
    /** Renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates task for showing pause menu.
     * @param renderer renderer object
     */
    PauseGameTask(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** Handles transition to pause menu. */
    @Override
    public void run() {
        renderer.mainMenu.resetSelection();
        renderer.gameState = SpeedxRenderer.State.PAUSE;
        renderer.showControlKeys();
        // savedTouch tracks the listener installed on the view, which here is the pause handler.
        renderer.savedTouch = renderer.pauseTouch;
        renderer.gameView.setOnTouchListener(renderer.pauseTouch);
    }
}
