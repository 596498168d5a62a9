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
        renderer.transitionDone = true;
        renderer.fadeOutStart = -1L;
        // Only previousState is set here; state is left as it is until the fade ends.
        renderer.previousState = RendererState.MAIN_MENU;
        // Key input is detached while the menu shows.
        renderer.surfaceView.setOnKeyListener(null);
        renderer.mainMenu.enter();
    }
}
