package com.fenrelio.speedx;

import android.content.DialogInterface;

import com.ixrilia.zc.ui.MessageDialogState;

/** Dismisses the message state when the dialog is dismissed. */
final class MessageDialogDismissListener implements DialogInterface.OnDismissListener {
    /** State controller. */
    private StateController host;
    /** Message state. */
    private MessageDialogState state;

    /**
     * Creates new listener.
     * @param host state controller
     * @param state message state
     */
    MessageDialogDismissListener(final StateController host, final MessageDialogState state) {
        this.host = host;
        this.state = state;
    }

    /** {@inheritDoc} **/
    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The message state is dismissed before the controller is told, so the controller sees it
        // already dismissed.
        state.dismiss();
        host.resumeCurrentState();
    }
}
