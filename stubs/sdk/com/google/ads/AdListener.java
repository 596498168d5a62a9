/*
 * Stand-in for the legacy AdMob SDK interface com.google.ads.AdListener: ad results and screens.
 */
package com.google.ads;

public interface AdListener
{
	void onReceiveAd( Ad ad );

	void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode code );

	void onPresentScreen( Ad ad );

	void onDismissScreen( Ad ad );

	void onLeaveApplication( Ad ad );
}
