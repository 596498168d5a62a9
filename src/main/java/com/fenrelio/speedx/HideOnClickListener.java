/*
 * Dismisses an overlay on tap by marking it hidden, detaching this listener so later taps do
 * nothing, and starting the given fade on the view.
 */
package com.fenrelio.speedx;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class HideOnClickListener implements View.OnClickListener
{
	//
	// Methods
	//

	HideOnClickListener( OverlayRunnable owner, View view, AlphaAnimation fadeAnimation )
	{
		this.owner = owner;
		this.view = view;
		this.fadeAnimation = fadeAnimation;
	}


	@Override
	public final void onClick( View v )
	{
		GameActivity.setOverlayShowing( owner.activity, false );
		view.setOnClickListener( null );
		view.startAnimation( fadeAnimation );
	}

	//
	// Data
	//

	private OverlayRunnable owner;
	private View view;
	private AlphaAnimation fadeAnimation;
}
