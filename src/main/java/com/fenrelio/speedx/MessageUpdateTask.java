/*
 * Runnable posted to the UI thread by ProcessingDialog.messageUpdated; it sets the dialog's
 * message text and refreshes whether the dialog may be cancelled.
 */
package com.fenrelio.speedx;

import com.ixrilia.zc.ui.ProcessingDialogState;

final class MessageUpdateTask implements Runnable {

    private String message;
    private ProcessingDialogState state;
    private ProcessingDialog dialog;

    MessageUpdateTask(ProcessingDialog dialog, ProcessingDialogState state, String message) {
        this.dialog = dialog;
        this.state = state;
        this.message = message;
    }

    @Override
    public final void run() {
        this.dialog.setMessage(this.message);
        // Cancelability follows the dialog's current processingState, which ProcessingDoneTask may
        // have swapped for a newer state.
        this.dialog.setCancelable(this.dialog.processingState.canCancel());
    }
}
