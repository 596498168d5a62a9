/*
 * Runnable that asks the activity's controller to disconnect, ignoring an IOException so the task
 * ends quietly either way.
 */
package com.fenrelio.speedx;

import java.io.IOException;

final class DisconnectTask
     implements Runnable
{

     DisconnectTask(GameActivity gameactivity)
     {
          super();
          gameActivity = gameactivity;
     }

     public final void run()
     {
          try
          {
               gameActivity.controller.disconnect();
               return;
          }
          catch(IOException e)
          {
               return;
          }
     }

     private GameActivity gameActivity;
}
