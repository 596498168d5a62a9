/*
 * Stand-in for the Tapjoy SDK service com.tapjoy.l (obfuscated name): display ads, featured-app
 * offers and points. The service is gone, so it answers on this device: a display ad is a plain
 * placeholder view with the word "Ad", a featured offer has placeholder texts and no image, the
 * points balance is 0 and every spend is refused for want of points.
 */
package com.tapjoy;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public final class l
{
	private static l instance;

	private Context context;

	private l()
	{
	}

	public static synchronized l a( Context ctx )
	{
		if (null == instance)
		{
			instance = new l();
		}
		instance.context = ctx.getApplicationContext();
		return instance;
	}

	/** Display ad: hands the listener a placeholder view. */
	public void a( i listener )
	{
		TextView view = new TextView( context );
		view.setText( "Ad" );
		view.setGravity( Gravity.CENTER );
		view.setTextColor( Color.WHITE );
		view.setBackgroundColor( Color.rgb( 0, 90, 160 ) );
		listener.a( view );
	}

	/** Featured app: hands the listener a placeholder offer. */
	public void a( e listener )
	{
		o offer = new o();
		offer.a = "Featured app";
		offer.c = "Sponsored";
		offer.d = "Tap to learn more";
		offer.e = 0;
		offer.f = null;
		offer.g = "http://offers.example/featured";
		listener.a( offer );
	}

	/** Points balance: none was ever earned. */
	public static void a( m listener )
	{
		listener.a( 0 );
	}

	/** Spends points: refused, as the balance is 0. */
	public void a( int amount, r listener )
	{
		listener.b( "Not enough points: " + amount + " needed, 0 held" );
	}

	/** Offer wall: there are no offers to earn points with. */
	public void b( Context ctx )
	{
		Log.i( "Tapjoy", "no offers available" );
	}
}
