/*
 * Type 1 base. Subclasses supply the labels and, for a chosen index into them, the next state
 * obtained from transition().
 */
package com.ixrilia.zc.ui;

/**
 * A list the user chooses from: select() moves to the state of the chosen item, back() leaves the
 * list.
 */
public abstract class UserChoiceState extends State
{
    UserChoiceState(StateManager manager)
    {
        super(1, manager);
    }

    public abstract String[] getChoiceList();

    public abstract State select(int index);

    public abstract State back();
}
