package com.fenrelio.speedx;

/** Task to transfer focus to the game. */
final class InputFocusTask implements Runnable {
    /** Renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates task to transfer focus.
     * @param renderer the renderer
     */
    InputFocusTask(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** Focus transfer logic. */
    @Override
    public void run() {
        // The same touchListener object is registered as both the touch listener and the key
        // listener.
        renderer.surfaceView.requestFocus();
        renderer.surfaceView.setOnTouchListener(renderer.touchListener);
        renderer.surfaceView.setOnKeyListener(renderer.touchListener);
    }
}
