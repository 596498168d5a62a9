package com.fenrelio.speedx;

/** Handles gameplay resume. */
final class ResumeGameTask implements Runnable {

    /** Renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates task to resume gameplay.
     * @param renderer renderer object
     */
    ResumeGameTask(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** Resumes gameplay. */
    @Override
    public void run() {
        // The start action runs before the state becomes IN_PROGRESS; the menu is entered last.
        renderer.requestFocus();
        renderer.state = RendererState.IN_PROGRESS;
        renderer.mainMenu.enter();
    }
}
