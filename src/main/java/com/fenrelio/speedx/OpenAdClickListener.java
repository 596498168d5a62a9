/*
 * One-shot tap handler for the ad overlay view. It opens the shared ad URL with the owner's
 * activity, detaches itself from the view, and switches the GL view to continuous rendering.
 */
package com.fenrelio.speedx;

import android.view.View;

import com.fenrelio.glu.view.GLSurfaceView;

final class OpenAdClickListener implements View.OnClickListener
{
	//
	// Methods
	//

	OpenAdClickListener( OverlayRunnable owner, View view )
	{
		this.owner = owner;
		this.view = view;
	}


	@Override
	public final void onClick( View v )
	{
		SharedAdHolder.instance.openAdUrl( owner.activity );
		// Clearing the listener after opening the URL keeps later taps from opening it again.
		view.setOnClickListener( null );
		owner.activity.glView.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
	}

	//
	// Data
	//

	private OverlayRunnable owner;
	private View view;
}
