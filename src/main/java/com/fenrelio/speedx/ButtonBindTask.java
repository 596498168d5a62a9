package com.fenrelio.speedx;

final class ButtonBindTask
     implements Runnable
{

     ButtonBindTask(GameActivity gameactivity)
     {
          super();
          gameActivity = gameactivity;
     }

     /**
      * Each run binds a new MenuClickListener, built around this task, to the access$5300 view.
      */
     public final void run()
     {
          GameActivity.access$5300(gameActivity).setOnClickListener(new MenuClickListener(this));
     }

     final GameActivity gameActivity;
}
