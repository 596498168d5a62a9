package com.fenrelio.speedx;

/** Task to return user from the game to the main game screen. */
final class ReturnToMenuTask implements Runnable {

    /** Renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates return task.
     * @param renderer renderer object
     */

    ReturnToMenuTask(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** Handles transition to main menu. */
    @Override
    public void run() {
        renderer.clearTimebar();
        renderer.rewindMissionTitle();
        // Only pendingState is set here; gameState is left as it is.
        renderer.pendingState = SpeedxRenderer.State.MAIN_MENU;
        // Key input is detached while the menu shows.
        renderer.gameView.setOnKeyListener(null);
        renderer.menuController.show();
    }
}
