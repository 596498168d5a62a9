/*
 * Forwards billing callbacks to the game activity by recording billing support and refreshing
 * coins after every purchase. A "pack_large" purchase, matched case-insensitively, also removes
 * ads if they are still enabled.
 */
package com.fenrelio.speedx;

import android.app.Activity;
import android.os.Handler;
import android.widget.FrameLayout;

import com.fenrelio.speedxads.store.PurchaseObserver;

final class GameStoreListener extends PurchaseObserver
{
	public GameStoreListener( GameActivity activity, Activity context, Handler handler )
	{
		super( context, handler );
		this.activity = activity;
	}


	@Override
	public final void onBillingSupported( boolean supported )
	{
		activity.billingSupported = supported;
	}


	@Override
	public final void onPurchaseSucceeded( String productId )
	{
		activity.upgradeDialog.refreshCoins();
		if("pack_large".equalsIgnoreCase(productId) && activity.adsEnabled())
			disableAds();
	}

	/**
	 * Removing the ads drops the ad pad view from the wrapper layout, frees the shared fullscreen
	 * ad bitmap and cancels any pending ad load.
	 */
	private void disableAds() {
		GameActivity.removeAds( activity );
		FrameLayout wrapper = (FrameLayout) activity.findViewById( R.id.wrapper );
		wrapper.removeView( activity.findViewById( R.id.fullscreenadpad ) );
		SharedInstances.fullscreenAds.releaseBitmap();
		SharedInstances.fullscreenAds.cancelLoad();
	}

	//
	// Data
	//

	private GameActivity activity;
}
