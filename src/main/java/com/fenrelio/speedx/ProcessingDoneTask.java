/*
 * Runs on the UI thread once a processing state finishes, and asks that state for its successor.
 * It then either keeps the same dialog open for a new processing state or dismisses it. In the
 * case of type 1, a single-item choice is picked automatically when autoAdvance is set. In the
 * case of type 3, a message is dismissed when the controller is connected. Whenever processing
 * does not continue, control returns to StateController.showStateDialog for the current state.
 */
package com.fenrelio.speedx;

import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.UserChoiceState;

final class ProcessingDoneTask implements Runnable {

    private ProcessingDialog dialog;
    private ProcessingDialogState state;

    ProcessingDoneTask(ProcessingDialog dialog, ProcessingDialogState state) {
        this.dialog = dialog;
        this.state = state;
    }

    @Override
    public final void run() {
        boolean continueProcessing = false;
        // next() is called exactly once. Its result decides whether the dialog is reused or
        // closed.
        State nextState = this.state.next();
        switch (nextState.getStateType()) {
            case 1: // User choice.
                UserChoiceState choiceState = (UserChoiceState)nextState;
                if (this.dialog.autoAdvance) {
                    String[] choices = choiceState.getChoiceList();
                    // Only a list of exactly one item is chosen automatically. Longer lists fall
                    // through and end up shown by showStateDialog.
                    if (1 == choices.length) {
                        State newState = choiceState.select(0);
                        // If selecting leads to processing (type 2), the dialog adopts that state.
                        // autoAdvance is turned off so at most one choice is skipped. Any other
                        // result is shown via showStateDialog.
                        if (2 == newState.getStateType()) {
                            // We are now in Processing mode.
                            this.dialog.processingState = (ProcessingDialogState)newState;
                            this.dialog.autoAdvance = false;
                            this.dialog.processingState.setProcessingDialogStateListener(this.dialog);
                            this.dialog.setCancelable(this.dialog.processingState.canCancel());
                            continueProcessing = true;
                        }
                    }
                }
                break;

            case 3: // Message dialog.
                // If connected, transition if necessary.
                if (this.dialog.manager.controller.isConnected()) {
                    MessageDialogState messageState = (MessageDialogState)nextState;
                    messageState.dismiss();
                }
                break;
        }
        // Reached for every outcome except the reused dialog, including unknown state types.
        if (!continueProcessing) {
            this.dialog.dismiss();
            this.dialog.manager.showStateDialog(false);
        }
    }
}
