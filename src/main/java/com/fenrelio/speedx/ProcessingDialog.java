/*
 * Loading dialog bound to one ProcessingDialogState, registering itself as that state's listener.
 * The state's callbacks are forwarded to the UI thread as MessageUpdateTask and
 * ProcessingDoneTask. Cancelling the dialog cancels the state and asks the StateController to show
 * whatever state is now current.
 */
package com.fenrelio.speedx;

import android.content.DialogInterface;

import com.fenrelio.speedx.dialog.LoadingDialog;
import com.ixrilia.zc.ui.IProcessingDialogStateListener;
import com.ixrilia.zc.ui.ProcessingDialogState;

final class ProcessingDialog extends LoadingDialog implements IProcessingDialogStateListener,
        DialogInterface.OnCancelListener {

    /**
     * Set from the constructor argument. ProcessingDoneTask clears it after it has made one
     * automatic single-choice step.
     */
    boolean autoAdvance;
    StateController manager;
    ProcessingDialogState processingState;

    public ProcessingDialog(StateController manager, ProcessingDialogState processingState, boolean autoAdvance) {
        super(manager.activity, processingState.getMessage());

        this.manager = manager;
        this.processingState = processingState;

        // Advance states automatically without showing choice list dialog if there is only one item.
        this.autoAdvance = autoAdvance;

        // Registration must happen here, or the state's progress and completion would never reach
        // this dialog.
        this.processingState.setProcessingDialogStateListener(this);
        // Whether the user can cancel mirrors the state's own canCancel. ProcessingDoneTask
        // repeats this when it switches states.
        this.setCancelable(this.processingState.canCancel());
        this.setOnCancelListener(this);
    }

    @Override
    public final void messageUpdated(ProcessingDialogState processingDialogState, String message) {
        // Use runOnUiThread to update message text.
        this.manager.activity.runOnUiThread(new MessageUpdateTask(this, processingDialogState, message));
    }

    @Override
    public final void processingDone(ProcessingDialogState processingDialogState) {
        // Handle the next state on the UI thread.
        this.manager.activity.runOnUiThread(new ProcessingDoneTask(this, processingDialogState));
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.processingState.getCancelCommandMessage();

        // Cancel the processing state.
        this.processingState.cancel();

        // Uses advance false, so a single-item choice reached after cancelling is shown as a list
        // rather than selected.
        this.manager.showStateDialog(false);
    }
}
