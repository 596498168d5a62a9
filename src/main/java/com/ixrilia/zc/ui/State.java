/*
 * Base of every UI state. It holds the fixed type and the owning StateManager, which subclasses
 * reach through getStateManager() to ask for transitions. It also holds a title that stays null
 * until setTitle() is called.
 */
package com.ixrilia.zc.ui;

/**
 * A state of the controller UI state machine kept by a StateManager. The type tells the UI what to
 * show: 0 hidden, 1 user choice, 2 processing, 3 message.
 */
public abstract class State
{
    private final int stateType;
    private final StateManager stateManager;
    /**
     * Mutable, unlike the other two fields; UserChoiceStateImpl sets it again on each start().
     */
    private String title;

    State(int stateType, StateManager manager)
    {
        this.stateType = stateType;
        this.stateManager = manager;
    }

    public int getStateType()
    {
        return stateType;
    }

    final StateManager getStateManager()
    {
        return stateManager;
    }

    /**
     * Called by the StateManager each time this state is entered.
     */
    protected abstract void start();

    void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
