/*
 * Animation listener that sets a stored view to a stored visibility when the animation ends, GONE
 * by default. Start and repeat events are ignored.
 */
package com.fenrelio.speedx.codec;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEnd implements Animation.AnimationListener {
    private View view;
    private int visibilityAfterEnd;
    
    public HideOnAnimationEnd(View view, int visibilityAfterEnd) {
        this.view = view;
        this.visibilityAfterEnd = visibilityAfterEnd;
    }
    
    public HideOnAnimationEnd(View view) {
        this(view, View.GONE);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Because visibility changes only here, the view stays on screen for the whole animation.
        view.setVisibility(visibilityAfterEnd);
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
