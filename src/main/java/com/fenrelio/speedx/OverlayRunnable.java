/*
 * Puts the shared ad view over the game. It stops continuous GL redraws and adds the view at full
 * size to the game root with a 500 ms fade-in. It then rewires the menu button to a listener
 * holding the fade-out, while clicks on the overlay go to an open-ad listener. Because it adds
 * views, Android requires it to run on the UI thread.
 */
package com.fenrelio.speedx;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.fenrelio.glu.view.GLSurfaceView;

final class OverlayRunnable implements Runnable
{
	final GameActivity activity;

	OverlayRunnable(GameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		FrameLayout root = (FrameLayout) activity.findViewById(R.id.gameRoot);
		View overlay = SharedAdHolder.instance.takeAdView();
		// With RENDERMODE_WHEN_DIRTY the GL view stops redrawing continuously
		// while the overlay covers it.
		activity.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(500L);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(500L);
		fadeOut.setAnimationListener(new FadeOutListener(this, overlay));

		overlay.setId(2);
		overlay.setOnClickListener(new OpenAdClickListener(this, overlay));
		root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		overlay.startAnimation(fadeIn);
		GameActivity.getMenuButton(activity).setOnClickListener(new HideOnClickListener(this, overlay, fadeOut));
	}
}
