/*
 * Stand-in for the Tapjoy SDK listener com.tapjoy.i (obfuscated name): display-ad results.
 * a(View) hands over the ad view, a() reports that no ad came.
 */
package com.tapjoy;

import android.view.View;

public interface i
{
	void a();

	void a( View view );
}
