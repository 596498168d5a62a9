package com.fenrelio.speedx;

import java.util.concurrent.BrokenBarrierException;

/** Thread for executing renderer frame loop. */
final class RenderLoopThread extends Thread {
    /** Renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates new thread.
     * @param renderer renderer
     */
    RenderLoopThread(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** Runs the frame loop. */
    @Override
    public void run() {
        try {
            // Each frame sits between two barrier waits, so advanceTunnel runs only while the other
            // thread waits at frameEnd. Interrupting the thread or breaking a barrier is the only
            // way out of the loop.
            while (true) {
                renderer.frameStart.await();
                renderer.advanceTunnel();
                renderer.frameEnd.await();
            }
        } catch (InterruptedException e) {
            // Simply leave loop and exit thread.
        } catch (BrokenBarrierException e) {
            // Simply leave loop and exit thread.
        }
    }
}
