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
        renderer.state = RendererState.PAUSE;
        renderer.activity.onGameStopped();
        // activeMenu tracks the menu installed on the view as touch listener, here the pause menu.
        renderer.activeMenu = renderer.pauseMenu;
        renderer.surfaceView.setOnTouchListener(renderer.pauseMenu);
    }
}
