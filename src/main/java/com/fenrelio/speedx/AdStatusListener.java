/*
 * Reports whether an ad loaded by posting an empty message to the game activity's handler, so the
 * activity reacts on that handler's thread. The screen-presentation, leave-application and dismiss
 * callbacks do nothing.
 */
package com.fenrelio.speedx;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

final class AdStatusListener implements AdListener
{
  
  private GameActivity activity;
  
  AdStatusListener( GameActivity activity ) {
    this.activity=activity;
  }
  
  /**
   * Any error code leads to the same message; the code itself is not passed on.
   */
  @Override
  public final void onFailedToReceiveAd( Ad ad, AdRequest.ErrorCode code ) {
    // message 3: ad request failed
    activity.handler.sendEmptyMessage( 3 );
  }
  
  @Override
  public final void onPresentScreen( Ad ad ) {
  }
  
  @Override
  public final void onLeaveApplication( Ad ad ) { 
  }
  
  @Override
  public final void onReceiveAd( Ad ad ) {
    // message 4: ad received
    activity.handler.sendEmptyMessage( 4 );
  }
  
  @Override
  public final void onDismissScreen( Ad ad ) {
  }
  
}
