package com.fenrelio.speedx;

import com.ixrilia.zc.ui.IProcessingDialogStateListener;
import com.ixrilia.zc.ui.ProcessingDialogState;

/** Listens for dialog completion. */
final class ProcessingDialogListener implements IProcessingDialogStateListener {
    /** State controller. */
    private StateController host;

    /**
     * Creates new listener.
     * @param host state controller
     */
    ProcessingDialogListener(final StateController host) {
        this.host = host;
    }

    /** {@inheritDoc} **/
    @Override
    public void messageUpdated(final ProcessingDialogState dialogState,
                               final String msg) {
        // Do nothing.
    }

    /** {@inheritDoc} **/
    @Override
    public void processingDone(final ProcessingDialogState dialogState) {
        // Moves the controller to the state that follows the finished processing dialog. Progress
        // messages are ignored.
        host.handleState(dialogState.next());
    }
}
