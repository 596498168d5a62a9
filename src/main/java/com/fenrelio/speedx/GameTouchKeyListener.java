package com.fenrelio.speedx;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Intercept key events. */
final class GameTouchKeyListener implements View.OnKeyListener, View.OnTouchListener {
    /** renderer. */
    private SpeedxRenderer renderer;

    /**
     * Creates new listener.
     * @param renderer renderer object
     */
    GameTouchKeyListener(final SpeedxRenderer renderer) {
        this.renderer = renderer;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        final long sleepTime = 20;

        try {
            // Every touch event blocks the calling thread for 20 ms, which slows event delivery.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Ignore events other than primary finger down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            if (RendererState.IN_PROGRESS == renderer.state) {
                // A 50 x 50 px zone at the top-right corner, not scaled by density, dispatches
                // pauseTask.
                if ((x > renderer.viewWidth - 50) && (y < 50)) {
                    renderer.surfaceView.queueEvent(renderer.pauseTask);
                } else {
                    // Layout is scaled from a 320 px tall design. For viewHeight 480, scale is
                    // 1.5 and keyMargin is (int) 9.0 = 9.
                    float scale = renderer.viewHeight / 320.0f;
                    // Flips Y so it counts up from the bottom edge.
                    float touchY = renderer.viewHeight - event.getY();
                    int keyMargin = (int) (12.0f * scale / 2.0f);
                    boolean keyPressed = false;

                    // Control buttons are stacked along the left edge.
                    if (x < (keyMargin + scale * 48.0f)) {
                        for (int i = 0; i < 3; i++) {
                            // keyMargin is already scaled and is multiplied by scale again. For i
                            // = 0 and scale 1.5 this gives (64 + 9) * 1.5 = 109.5.
                            float keyOriginY = (64.0f + i * 60.0f + keyMargin) * scale;

                            // Each key is scale * 48 px tall. With height 480 and i = 0, touchY
                            // must be in (298.5, 370.5), which is raw y in (109.5, 181.5).
                            if (touchY < (renderer.viewHeight - keyOriginY) && touchY >
                                (renderer.viewHeight - keyOriginY - scale
                                * 48.0f)) {
                                switch (i) {
                                case 0:
                                    // A touch on a disabled key counts as not pressed and falls
                                    // through to the held powerup.
                                    if (renderer.hasShield) {
                                        renderer.hasShield = false;
                                        renderer.rechargeRequested = true;
                                        keyPressed = true;
                                    }
                                    break;
                                case 1:
                                    if (renderer.hasTorpedo) {
                                        renderer.hasTorpedo = false;
                                        renderer.torpedoRequested = true;
                                        keyPressed = true;
                                    }
                                    break;
                                case 2:
                                    if (renderer.hasPhase) {
                                        renderer.hasPhase = false;
                                        renderer.phaseRequested = true;
                                        keyPressed = true;
                                    }
                                    break;
                                default:
                                    break;
                                }
                                // Stops at the first key hit, so one touch presses at most one
                                // key.
                                break;
                            }
                        }
                    }

                    if (false == keyPressed) {
                        // Any in-game touch that presses no key uses the held powerup, if one
                        // is held.
                        renderer.powerupReady = renderer.hasPendingPowerup();
                    }
                }
            } else if (renderer.fadingIn) {
                // Outside gameplay this listener is installed for the splash; a touch opens its link.
                SharedInstances.fullscreenAds.openUrl(renderer.activity);
            }
        }

        // The touch is never consumed, so the view's own touch handling still runs.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            // Only key-down of these three keys is consumed; their key-up and all other keys pass
            // through.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                renderer.powerupReady = renderer.hasPendingPowerup();
                return true;
            default:
                break;
            }
        }

        return false;
    }
}
