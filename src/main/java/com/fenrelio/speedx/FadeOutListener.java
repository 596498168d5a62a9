package com.fenrelio.speedx;

import android.view.View;
import android.view.animation.Animation;

import com.fenrelio.glu.view.GLSurfaceView;

final class FadeOutListener implements Animation.AnimationListener
{
	//
	// Methods
	//

	FadeOutListener( OverlayRunnable owner, View view )
	{
		this.owner = owner;
		this.view = view;
	}


	@Override
	public final void onAnimationStart(Animation animation)
	{
	}


	@Override
	public final void onAnimationRepeat(Animation animation)
	{
	}


	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// GONE also removes the view from layout, unlike INVISIBLE.
		view.setVisibility( View.GONE );
		// This task is posted to run later on the handler, while the menu button is rebound right
		// now.
		owner.activity.handler.post( owner.activity.removeOverlayTask );
		owner.activity.glView.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
		owner.activity.bindMenuButtonTask.run();
	}

	//
	// Data
	//

	private OverlayRunnable owner;
	private View view;
}
