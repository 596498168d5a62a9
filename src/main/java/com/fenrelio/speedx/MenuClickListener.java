package com.fenrelio.speedx;

import android.view.View;

final class MenuClickListener implements android.view.View.OnClickListener
{
  
  private ButtonBindTask menu;
  
  MenuClickListener(ButtonBindTask menu) {
    this.menu=menu;
  }
  
  /**
   * Turns music on, then refreshes the activity's renderer.
   */
  @Override
  public final void onClick( View v ) {
    menu.gameActivity.setMusicEnabled( true );
    
    menu.gameActivity.renderer.mainMenu.refreshMenus();
  }
}
