/*
 * Stand-in for the legacy AdMob SDK view com.google.ads.AdView. The service is gone: the view is a
 * plain placeholder with the word "Ad", and every loadAd reports a received ad to its listener.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad
{
	private AdListener listener;

	public AdView( Activity activity, AdSize size, String adUnitId )
	{
		super( activity );
		setText( "Ad" );
		setGravity( Gravity.CENTER );
		setTextColor( Color.BLACK );
		setBackgroundColor( Color.rgb( 250, 200, 40 ) );
	}

	public void setAdListener( AdListener adListener )
	{
		listener = adListener;
	}

	@Override
	public void loadAd( AdRequest request )
	{
		if (null != listener)
		{
			// Called within loadAd; the SDK calls back later, once its request returns.
			listener.onReceiveAd( this );
		}
	}
}
