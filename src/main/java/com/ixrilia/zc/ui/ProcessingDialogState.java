/*
 * Holds the shared state of a progress dialog whose work runs on another thread. The worker sets a
 * message and a done flag, and each change is pushed to a single listener. Attaching a listener
 * replays the current message and, if the work is already done, the done signal, so a UI that
 * attaches late still sees the latest state. Once the work is done, next() moves the StateManager
 * to the configured next state. cancel() does the same toward the cancel state when one is set,
 * and both detach the listener first.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;

public abstract class ProcessingDialogState extends State
{

    // attributes I
    private volatile String message;
    /**
     * Volatile so that isDone() and next() can read the flag without the lock while a worker
     * thread calls setDone.
     */
    private volatile boolean isDone;
    private volatile IProcessingDialogStateListener listener;

    // attributes II
    private State cancelState;
    private State nextState;

    // constructor
    ProcessingDialogState(StateManager manager)
    {
        super(2, manager);
    }

    // attributes I
    public String getMessage()
    {
        return message;
    }

    synchronized void setMessage(String message)
    {
        this.message = message;
        // This runs while holding this object's lock, which setProcessingDialogStateListener also
        // takes, so the listener cannot be swapped during a notification.
        if (listener != null) listener.messageUpdated(this, message);
    }

    public boolean isDone()
    {
        return isDone;
    }

    synchronized void setDone(boolean done)
    {
        this.isDone = done;
        // Only the change to done is reported; setDone(false) just resets the flag when a state is
        // started again.
        if (listener != null && done)
        {
            listener.processingDone(this);
        }
    }

    // attributes II

    /**
     * Returns whether this State can be cancelled.
     */
    public boolean canCancel()
    {
        // A state can be cancelled exactly when a cancel target has been set through
        // setCancelState.
        return cancelState != null;
    }

    void setCancelState(State state)
    {
        this.cancelState = state;
    }

    public synchronized State cancel()
    {
        if (!canCancel()) throw new IllegalStateException();
        // The listener is detached before the transition, so the dialog being left gets no more
        // callbacks.
        setProcessingDialogStateListener(null);
        return getStateManager().transition(this, cancelState);
    }

    void setNextState(State state)
    {
        this.nextState = state;
    }

    public State next()
    {
        // next() is allowed only after the work has finished; StateManager.transition also throws
        // if this is not the current state.
        if (!isDone()) throw new IllegalStateException();
        setProcessingDialogStateListener(null);
        return getStateManager().transition(this, nextState);
    }

    // listener
    public synchronized void setProcessingDialogStateListener(IProcessingDialogStateListener l)
    {
        this.listener = l;
        if (l != null)
        {
            // The replayed message may be null if no message has been set yet.
            listener.messageUpdated(this, message);
            if (isDone)
            {
                listener.processingDone(this);
            }
        }
    }

    synchronized IProcessingDialogStateListener getProcessingDialogStateListener()
    {
        return listener;
    }

    public String getCancelCommandMessage()
    {
        return Strings.getStrings().get(17);
    }

}
