/*
 * Runnable that asks the host activity to show the suggest-upgrades dialog, but only while the
 * activity's paused flag is clear.
 */
package com.fenrelio.speedx;

final class SuggestUpgradesTask implements Runnable
{
 
  private GameActivity activity;
  
  SuggestUpgradesTask( GameActivity activity ) {
    this.activity=activity;
  }
  
  @Override
  public final void run()
  {
    // Dialog 7 is only shown while the activity is not paused.
    if ( !activity.paused ) {
      activity.showDialog( GameActivity.DIALOG_SUGGEST_UPGRADES );
    }
    
  }
}
