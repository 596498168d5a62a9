/*
 * Runnable that starts the activity's slide-out animation on the hint view; the view lookup and
 * the visibility check both happen at run time, so a hint that is already hidden or gone is left
 * alone.
 */
package com.fenrelio.speedx;

import android.view.View;

final class HintSlideOutTask
     implements Runnable
{

     HintSlideOutTask(GameActivity gameactivity)
     {
          super();
          gameActivity = gameactivity;
     }

     /**
      * Plays slideOutAnimation on the hint view, only when the view exists and is currently
      * visible.
      */
     public final void run()
     {
          View v = gameActivity.findViewById(R.id.hint);
          if(v != null && v.getVisibility() == View.VISIBLE)
               v.startAnimation(gameActivity.slideOutAnimation);
     }

     private GameActivity gameActivity;
}
