/*
 * Entry point of the controller UI state machine, type 0 in State's numbering, with an empty
 * start(). Its two public methods pick the first visible state from the controller's connection
 * status and the StateManager's stored connectors. Each records how the UI was entered and returns
 * whatever transition() yields.
 */
package com.ixrilia.zc.ui;

/**
 * The state while no controller UI shows; every flow starts and ends here.
 */
public final class HiddenState extends State
{
    HiddenState(StateManager manager)
    {
        super(0, manager);
    }

    protected void start()
    {
    }

    /**
     * Opens the controller menu, the one for the connected or the disconnected controller.
     */
    public State showMenu()
    {
        StateManager manager = getStateManager();
        // Cleared here, so a device list later reached from the menu goes back to the menu,
        // because UserChoiceStateImpl.back() reads this flag.
        manager.setEnteredUiViaStartConnectionProcess(false);
        if (manager.getController().isConnected())
        {
            return manager.transition(this, manager.getMenuConnectedState());
        }
        return manager.transition(this, manager.getMenuDisconnectedState());
    }

    /**
     * Connects to the last controller, or offers the quick connect list, or searches for
     * controllers. Does nothing while the controller is connected.
     */
    public State startConnectionProcess()
    {
        StateManager manager = getStateManager();
        if (manager.getController().isConnected())
        {
            return this;
        }
        // Set before the transition, so back() on a device list reached from here closes the UI
        // instead of opening the menu.
        manager.setEnteredUiViaStartConnectionProcess(true);
        if (manager.hasLastStreamConnector())
        {
            return manager.transition(this, manager.getConnectingToLastState());
        }
        if (manager.hasQuickStreamConnectorList())
        {
            return manager.transition(this, manager.getShowingQuickConnectDeviceListState());
        }
        return manager.transition(this, manager.getSearchingForDeviceState());
    }
}
