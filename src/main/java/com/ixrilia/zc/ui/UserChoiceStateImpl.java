/*
 * Builds and serves the choice lists of the controller UI. start() clears choices and refills it
 * in step with a local label list, so label i and choices entry i always belong together.
 * select(i) reads choices to pick the next state, and back() picks between the disconnected menu
 * and the hidden state. Because the lists are rebuilt on every entry, a changed auto-connect flag
 * or last connector shows the next time the state starts.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IStreamConnector;

import java.util.Vector;

/**
 * One class serves the two controller menus and the two lists of controllers, chosen by kind.
 * start() builds the items each time the state is entered.
 */
final class UserChoiceStateImpl extends UserChoiceState
{
    /**
     * Kinds, fixed at construction; any other value makes start() throw IllegalStateException.
     */
    static final int MENU_CONNECTED = 0;
    static final int MENU_DISCONNECTED = 1;
    static final int DISCOVERED_DEVICE_LIST = 2;
    static final int QUICK_CONNECT_DEVICE_LIST = 3;

    // menu items
    private static final int CONNECT_TO_LAST = 0;
    private static final int SEARCH = 1;
    private static final int QUICK_CONNECT = 2;
    private static final int DISCONNECT = 3;
    /**
     * Also the default branch in select(), so any Integer not matched there toggles auto-connect.
     */
    private static final int AUTO_CONNECT = 4;

    private int kind;
    /**
     * Null until start() first runs; getChoiceList() returns this array itself.
     */
    private String[] choiceList;
    // the item of each menu entry, or the IStreamConnector of each list entry
    private Vector choices = new Vector();

    UserChoiceStateImpl(StateManager manager, int kind)
    {
        super(manager);
        this.kind = kind;
    }

    protected void start()
    {
        StateManager manager = getStateManager();
        Strings strings = Strings.getStrings();
        Vector labels = new Vector();
        // Cleared first, so entries from the previous entry into this state cannot shift the
        // indexes select() uses.
        choices.removeAllElements();
        switch (kind)
        {
        case MENU_CONNECTED:
            setTitle(manager.getControllerMenuName());
            addItem(labels, strings.get(3), DISCONNECT);
            addItem(labels, strings.get(manager.isAutoConnectEnabled() ? 19 : 18), AUTO_CONNECT);
            break;
        case MENU_DISCONNECTED:
            setTitle(manager.getControllerMenuName());
            IStreamConnector last = manager.getLastStreamConnector();
            // The connect-to-last entry appears only when a last connector exists, so later
            // indexes move by one: with it SEARCH is at index 1, without it at index 0.
            if (last != null)
            {
                addItem(labels, strings.get(1, new String[]{last.getName()}), CONNECT_TO_LAST);
            }
            addItem(labels, strings.get(2), SEARCH);
            if (manager.hasQuickStreamConnectorList())
            {
                addItem(labels, strings.get(4), QUICK_CONNECT);
            }
            addItem(labels, strings.get(manager.isAutoConnectEnabled() ? 19 : 18), AUTO_CONNECT);
            break;
        case DISCOVERED_DEVICE_LIST:
            setTitle(strings.get(6));
            addConnectors(labels, manager.getDeviceSearch().getStreamConnectorList());
            break;
        case QUICK_CONNECT_DEVICE_LIST:
            setTitle(strings.get(7));
            addConnectors(labels, manager.getQuickStreamConnectorList());
            break;
        default:
            throw new IllegalStateException();
        }
        // Sized to the labels, so an empty list gives an empty array, not null.
        choiceList = new String[labels.size()];
        labels.copyInto(choiceList);
    }

    /**
     * Adds to both lists in one call, keeping labels and choices the same length.
     */
    private void addItem(Vector labels, String label, int item)
    {
        labels.addElement(label);
        choices.addElement(new Integer(item));
    }

    private void addConnectors(Vector labels, Vector connectors)
    {
        for (int i = 0; i < connectors.size(); i++)
        {
            IStreamConnector connector = (IStreamConnector) connectors.elementAt(i);
            labels.addElement(connector.getName());
            choices.addElement(connector);
        }
    }

    public String[] getChoiceList()
    {
        return choiceList;
    }

    public State select(int index)
    {
        StateManager manager = getStateManager();
        // An index outside the current list throws ArrayIndexOutOfBoundsException from
        // Vector.elementAt.
        Object choice = choices.elementAt(index);
        if (choice instanceof IStreamConnector)
        {
            // A chosen device starts connecting, with the disconnected menu passed as the
            // connecting state's second argument.
            return manager.transition(this,
                    manager.getConnectingState((IStreamConnector) choice, manager.getMenuDisconnectedState()));
        }
        switch (((Integer) choice).intValue())
        {
        case CONNECT_TO_LAST:
            return manager.transition(this, manager.getConnectingToLastState());
        case SEARCH:
            return manager.transition(this, manager.getSearchingForDeviceState());
        case QUICK_CONNECT:
            return manager.transition(this, manager.getShowingQuickConnectDeviceListState());
        case DISCONNECT:
            return manager.transition(this, manager.getDisconnectingState());
        default:
            // Flips the stored setting first; the message state then gets the new value and this
            // state.
            boolean enabled = !manager.isAutoConnectEnabled();
            manager.setAutoConnectEnabled(enabled);
            return manager.transition(this, manager.getAutoConnectSettingChangedMessageState(enabled, this));
        }
    }

    public State back()
    {
        StateManager manager = getStateManager();
        // A list of controllers reached from the menu goes back to the menu.
        if ((kind == DISCOVERED_DEVICE_LIST || kind == QUICK_CONNECT_DEVICE_LIST)
                && !manager.getEnteredUiViaStartConnectionProcess())
        {
            return manager.transition(this, manager.getMenuDisconnectedState());
        }
        // Both menus, and lists entered through startConnectionProcess(), close the UI.
        return manager.transition(this, manager.getHiddenState());
    }
}
