/*
 * Runnable that shows the hint view with the slide-in animation. It does so only when hints are
 * enabled, the view exists and the view is not already visible, so repeated runs never restart the
 * animation.
 */
package com.fenrelio.speedx;

import android.view.View;

final class HintShowTask
     implements Runnable
{

     HintShowTask(GameActivity gameactivity)
     {
          super();
          gameActivity = gameactivity;
     }

     public final void run()
     {
          if(!gameActivity.hintEnabled)
               return;
          View v = gameActivity.findViewById(R.id.hint);
          if(v == null || v.getVisibility() == View.VISIBLE)
          {
               return;
          } else
          {
               v.setVisibility(View.VISIBLE);
               v.startAnimation(gameActivity.slideInAnimation);
               return;
          }
     }

     private GameActivity gameActivity;
}
