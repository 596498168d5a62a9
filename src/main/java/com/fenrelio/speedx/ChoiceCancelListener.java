package com.fenrelio.speedx;

import android.content.DialogInterface;

import com.ixrilia.zc.ui.UserChoiceState;

final class ChoiceCancelListener
     implements DialogInterface.OnCancelListener
{

     ChoiceCancelListener(StateController statecontroller, UserChoiceState userchoicestate)
     {
          super();
          stateController = statecontroller;
          choiceState = userchoicestate;
     }

     /**
      * The choice state steps back before StateController.resumeCurrentState runs, so that call sees the
      * state already rewound.
      */
     public final void onCancel(DialogInterface dialog)
     {
          choiceState.back();
          stateController.resumeCurrentState();
     }

     private UserChoiceState choiceState;
     private StateController stateController;
}
