/*
 * Message state, type 3. Package code sets its fields before it is entered, and the UI reads them;
 * start() does nothing.
 */
package com.ixrilia.zc.ui;

/**
 * A message for the user. dismiss() moves to the next state.
 */
public final class MessageDialogState extends State
{
    private int timeoutMS;
    /**
     * Stored as given; values other than 0 and 1 are not rejected.
     */
    private int dialogType;
    private String message;
    /**
     * Must be set before dismiss() is called, since transition() receives it exactly as stored.
     */
    private State nextState;

    MessageDialogState(StateManager manager)
    {
        super(3, manager);
    }

    protected void start()
    {
    }

    /**
     * -1 keeps the message until it is dismissed.
     */
    void setTimeoutMS(int timeoutMS)
    {
        this.timeoutMS = timeoutMS;
    }

    /**
     * 0 is information, 1 is alert.
     */
    public int getDialogType()
    {
        return dialogType;
    }

    void setDialogType(int dialogType)
    {
        this.dialogType = dialogType;
    }

    public String getMessage()
    {
        return message;
    }

    void setMessage(String message)
    {
        this.message = message;
    }

    void setNextState(State nextState)
    {
        this.nextState = nextState;
    }

    public State dismiss()
    {
        return getStateManager().transition(this, nextState);
    }
}
