/*
 * On click, enables music through the task's game activity and then refreshes the renderer's main
 * menu.
 */
package com.fenrelio.speedx;

import android.view.View;

final class MenuClickListener implements android.view.View.OnClickListener
{
  
  private ButtonBindTask task;
  
  MenuClickListener(ButtonBindTask task) {
    this.task=task;
  }
  
  @Override
  public final void onClick( View v ) {
    task.gameActivity.setMusicEnabled( true );
    
    task.gameActivity.renderer.mainMenu.refreshMenus();
  }
}
