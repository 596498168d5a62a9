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
      * Each run binds a new MenuClickListener, built around this task, to the menu button.
      */
     public final void run()
     {
          GameActivity.getMenuButton(gameActivity).setOnClickListener(new MenuClickListener(this));
     }

     final GameActivity gameActivity;
}
