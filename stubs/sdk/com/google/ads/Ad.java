/*
 * Stand-in for the legacy AdMob SDK type com.google.ads.Ad: something that shows an ad.
 */
package com.google.ads;

public interface Ad
{
	void loadAd( AdRequest request );
}
