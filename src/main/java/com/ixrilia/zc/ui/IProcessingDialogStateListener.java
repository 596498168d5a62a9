/*
 * Each callback passes the ProcessingDialogState itself, so one listener can tell several such
 * states apart.
 */
package com.ixrilia.zc.ui;

/**
 * Told about the message and the completion of a ProcessingDialogState. The calls may come from
 * the state's worker thread.
 */
public interface IProcessingDialogStateListener
{
    public void messageUpdated(ProcessingDialogState state, String message);

    public void processingDone(ProcessingDialogState state);
}
