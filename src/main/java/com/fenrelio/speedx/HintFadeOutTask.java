/*
 * Runnable that starts the activity's fade-out animation on the hint view, but only when that view
 * exists and is visible.
 */
package com.fenrelio.speedx;

import android.view.View;

final class HintFadeOutTask
     implements Runnable
{

     HintFadeOutTask(GameActivity gameactivity)
     {
          super();
          gameActivity = gameactivity;
     }

     public final void run()
     {
          View v = gameActivity.findViewById(R.id.hint);
          if(v != null && v.getVisibility() == View.VISIBLE)
               v.startAnimation(gameActivity.fadeOutAnimation);
     }

     private GameActivity gameActivity;
}
