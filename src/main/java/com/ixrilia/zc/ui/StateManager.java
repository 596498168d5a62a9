/*
 * Drives the controller's connection UI as a state machine, with one StateManager per Controller
 * kept in a static table and created on first request. The long-lived states (hidden, two menus,
 * two device lists, search, cancel, connect, disconnect) are created lazily once and reused. Each
 * message dialog is built fresh with its title, text, timeout and next state. transition() is the
 * only place that changes currentState, and it refuses a move whose source is not the current
 * state. Auto-connect and the last connector come from the IStorage when one was given and
 * otherwise from fields on this object.
 */
package com.ixrilia.zc.ui;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.util.Hashtable;
import java.util.Vector;

public final class StateManager
{
    /**
     * Maps each Controller to its manager, so lookup depends on Controller's equals and hashCode.
     */
    private static Hashtable controller2manager = new Hashtable(1);

    private Controller controller;
    private IDeviceSearch deviceSearch;
    private IStorage storage;
    private State currentState;

    // states
    // there is only one of each of these
    private HiddenState hiddenState;
    private UserChoiceStateImpl menuDisconnectedState;
    private UserChoiceStateImpl menuConnectedState;
    private UserChoiceStateImpl showingQuickConnectDeviceListState;
    private ProcessingDialogStateImpl searchingForDeviceState;
    private ProcessingDialogStateImpl cancelingDeviceSearchState;
    private UserChoiceStateImpl showingDiscoveredDeviceListState;
    private ProcessingDialogStateImpl disconnectingState;
    private ProcessingDialogStateImpl connectingState;

    // true if and only if we entered the UI via the start connection process.
    private boolean enteredUiViaStartConnectionProcess = true;

    // set each time a connection is attempted,
    // reset to null by setEnteredUiViaStartConnectionProcess.
    private IStreamConnector attemptedConnection = null;

    final boolean getEnteredUiViaStartConnectionProcess()
    {
        return enteredUiViaStartConnectionProcess;
    }

    final void setEnteredUiViaStartConnectionProcess(boolean value)
    {
        enteredUiViaStartConnectionProcess = value;
        // Entering the UI again also forgets the previous attempt, so getConnectAttemptMade() is
        // false until runConnectingState records a new one.
        attemptedConnection = null;
    }

    final boolean getConnectAttemptMade()
    {
        return attemptedConnection != null;
    }

    final void setLastAttemptedConnection(IStreamConnector lastConnection)
    {
        attemptedConnection = lastConnection;
    }

    final IStreamConnector getLastAttemptedConnection()
    {
        return attemptedConnection;
    }

    /**
     * Returns the existing manager for this controller, or creates and registers one that has no
     * storage.
     */
    public static StateManager getStateManager(Controller controller)
    {
        StateManager manager = (StateManager) controller2manager.get(controller);
        if (manager == null)
        {
            manager = new StateManager(controller);
            controller2manager.put(controller, manager);
        }
        return manager;
    }

    /**
     * @param controller controller
     * @param storage - storage of user settings and last connection information between sessions,
     * associated with particular controller. If no storage is provided for the controller -
     * connection information and user settings will be kept as long as the StateManager exists.
     * @return StateManager corresponding to particular controller
     */
    public static StateManager getStateManager(Controller controller, IStorage storage)
    {
        // The storage argument matters only on the first call for a controller. If a manager
        // already exists, it is returned with the storage it was created with.
        StateManager manager = (StateManager) controller2manager.get(controller);
        if (manager == null)
        {
            manager = new StateManager(controller, storage);
            controller2manager.put(controller, manager);
        }
        return manager;
    }

    /**
     * This text is used as the title of every dialog built here.
     */
    public final String getControllerMenuName()
    {
        return Strings.getStrings().get(0);
    }

    private StateManager(Controller controller)
    {
        this(controller, null);
    }

    private StateManager(Controller controller, IStorage storage)
    {
        // Storage is assigned before the first transition. That transition passes null as the
        // source state, which transition accepts only because currentState is still null at this
        // point.
        this.controller = controller;
        this.storage = storage;
        // transition to the initial state
        transition(null, getHiddenState());
    }

    final Controller getController()
    {
        return controller;
    }

    final IDeviceSearch getDeviceSearch()
    {
        // The search is obtained from DeviceFactory on first use and cached for this manager.
        if (deviceSearch == null) deviceSearch = DeviceFactory.getDeviceSearch();
        return deviceSearch;
    }

    public final State getCurrentState()
    {
        return currentState;
    }

    // used when no storage is provided
    boolean autoConnectEnabled = true;

    public final boolean isAutoConnectEnabled()
    {
        // Storage takes precedence when present; without storage the field's initial value of true
        // applies.
        return storage != null ? storage.isAutoConnectEnabled() : autoConnectEnabled;
    }

    public final void setAutoConnectEnabled(boolean enabled)
    {
        if (storage != null)
        {
            storage.setAutoConnectEnabled(enabled);
        }
        else
        {
            autoConnectEnabled = enabled;
        }
    }

    // used when no storage is provided
    IStreamConnector lastConnector = null;
    private boolean wasAutoConnectAutoEnabled = false;

    final IStreamConnector getLastStreamConnector()
    {
        // With storage, the last connector is kept per controller id, so managers for different
        // controllers do not share it.
        return storage != null ? storage.getLastStreamConnector(controller.getId()) : lastConnector;
    }

    final void setLastStreamConnector(IStreamConnector streamConnector)
    {
        IStreamConnector old;
        if (storage != null)
        {
            // The old value is read before it is overwritten, because the URI comparison below
            // needs it.
            old = storage.getLastStreamConnector(controller.getId());
            storage.setLastStreamConnector(controller.getId(), streamConnector);
        }
        else
        {
            old = lastConnector;
            lastConnector = streamConnector;
        }
        // The flag is reset on each call and set only when this call itself turned auto-connect
        // on. getConnectionWorkedMessageDialogState reads it.
        wasAutoConnectAutoEnabled = false;
        // enable auto connect when connecting to a different device
        if (!isAutoConnectEnabled())
        {
            // Auto-connect is turned on only if it was off and there was no previous connector or
            // the URIs differ ignoring case. For example, a previous URI "a" and a new "A" count
            // as the same device and leave auto-connect off. If there was a previous connector,
            // streamConnector must not be null.
            if (old == null || !old.getUri().equalsIgnoreCase(streamConnector.getUri()))
            {
                setAutoConnectEnabled(true);
                wasAutoConnectAutoEnabled = true;
            }
        }
    }

    final boolean hasLastStreamConnector()
    {
        return getLastStreamConnector() != null;
    }

    final Vector getQuickStreamConnectorList()
    {
        // Quick-connect entries exist only with storage; without it this is always null, so
        // hasQuickStreamConnectorList() is false.
        return storage != null ? storage.getQuickStreamConnectorList() : null;
    }

    final boolean hasQuickStreamConnectorList()
    {
        Vector v = getQuickStreamConnectorList();
        return v != null && v.size() > 0;
    }

    final State getHiddenState()
    {
        // Each state getter creates its state once and returns the same instance afterwards, so
        // state held on these objects carries over between visits.
        if (this.hiddenState == null)
        {
            this.hiddenState = new HiddenState(this);
        }
        return this.hiddenState;
    }

    final State getMenuDisconnectedState()
    {
        if (this.menuDisconnectedState == null)
        {
            this.menuDisconnectedState = new UserChoiceStateImpl(this, UserChoiceStateImpl.MENU_DISCONNECTED);
        }
        return this.menuDisconnectedState;
    }

    final State getMenuConnectedState()
    {
        if (this.menuConnectedState == null)
        {
            this.menuConnectedState = new UserChoiceStateImpl(this, UserChoiceStateImpl.MENU_CONNECTED);
        }
        return this.menuConnectedState;
    }

    final State getShowingQuickConnectDeviceListState()
    {
        if (showingQuickConnectDeviceListState == null)
        {
            showingQuickConnectDeviceListState = new UserChoiceStateImpl(this, UserChoiceStateImpl.QUICK_CONNECT_DEVICE_LIST);
        }
        return showingQuickConnectDeviceListState;
    }

    final State getSearchingForDeviceState()
    {
        if (searchingForDeviceState == null)
        {
            searchingForDeviceState = new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.SEARCHING_FOR_DEVICES_STATE);
        }
        return searchingForDeviceState;
    }

    final State getCancelingDeviceSearchState()
    {
        if (cancelingDeviceSearchState == null)
        {
            cancelingDeviceSearchState = new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.CANCELING_DEVICE_SEARCH_STATE);
        }
        return cancelingDeviceSearchState;
    }

    final State getShowingDiscoveredDeviceListState()
    {
        if (showingDiscoveredDeviceListState == null)
        {
            showingDiscoveredDeviceListState = new UserChoiceStateImpl(this, UserChoiceStateImpl.DISCOVERED_DEVICE_LIST);
        }
        return showingDiscoveredDeviceListState;
    }

    final State getDisconnectingState()
    {
        if (disconnectingState == null)
        {
            disconnectingState = new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.DISCONNECTING_STATE);
        }
        return disconnectingState;
    }

    final State transition(State fromState, State toState)
    {
        // Only the current state may leave. The target's start() runs before currentState is
        // updated, so during start() getCurrentState() still returns the old state.
        if (fromState == currentState)
        {
            toState.start();
            currentState = toState;
            return toState;
        }
        // A transition from a state that is not current throws, for example a next() on a dialog
        // the manager has already left.
        throw new IllegalStateException();
    }

    final State getConnectingState(IStreamConnector streamConnector, State postFailMessageState)
    {
        if (connectingState == null)
        {
            connectingState = new ProcessingDialogStateImpl(this, ProcessingDialogStateImpl.CONNECTING_STATE);
        }
        // The connecting state is shared, so each call overwrites its connector and failure
        // target; the values from the latest call before start() are the ones used.
        connectingState.setPostFailMessageStateConnectingState(postFailMessageState);
        connectingState.setStreamConnectorConnectingState(streamConnector);
        return connectingState;
    }

    final State getConnectingToLastState()
    {
        // Reconnects to the last connector; on failure the dialog leads back to the disconnected
        // menu.
        return getConnectingState(getLastStreamConnector(), getMenuDisconnectedState());
    }

    final State getConnectionWorkedMessageDialogState()
    {
        // Message dialogs are not cached; every call builds a new one.
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(2000);
        mds.setDialogType(0);
        mds.setTitle(getControllerMenuName());
        IStreamConnector lastStreamConnector = getLastStreamConnector();
        mds.setMessage(Strings.getStrings().get(11, new String[]{lastStreamConnector.getName()}));
        // If setLastStreamConnector has just turned auto-connect on, an extra dialog about that is
        // shown before returning to the hidden state.
        if (wasAutoConnectAutoEnabled)
        {
            mds.setNextState(getAutoConnectAutoEnableMessageDialogState());
        }
        else
        {
            mds.setNextState(getHiddenState());
        }
        return mds;
    }

    // show info message dialog about auto connect auto enabled
    private State getAutoConnectAutoEnableMessageDialogState()
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(0);
        mds.setTitle(getControllerMenuName());
        mds.setMessage(Strings.getStrings().get(21));
        mds.setNextState(getHiddenState());
        return mds;
    }

    final State getConnectionFailedMessageDialogState(Throwable t, State nextState)
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(1);
        mds.setTitle(getControllerMenuName());

        // Only a SecurityException gets its own message; any other Throwable, including null, gets
        // the generic failure text.
        if (t instanceof SecurityException)
        {
            mds.setMessage(Strings.getStrings().get(27));
        }
        else
        {
            mds.setMessage(Strings.getStrings().get(12));
        }
        // The next state is stored exactly as the caller passed it.
        mds.setNextState(nextState);
        return mds;
    }

    final State getDisconnectWorkedMessageDialogState()
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(2000);
        mds.setDialogType(0);
        mds.setTitle(getControllerMenuName());
        IStreamConnector lastStreamConnector = getLastStreamConnector();
        // This needs a last stream connector to be known, because its name is formatted into the
        // message.
        mds.setMessage(Strings.getStrings().get(14, new String[]{lastStreamConnector.getName()}));
        mds.setNextState(getMenuDisconnectedState());
        return mds;
    }

    final State getDisconnectFailedMessageDialogState()
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(1);
        mds.setTitle(getControllerMenuName());
        mds.setMessage(Strings.getStrings().get(15));
        // A failed disconnect returns to the connected menu, while a successful one returns to the
        // disconnected menu.
        mds.setNextState(getMenuConnectedState());
        return mds;
    }

    final State getFoundNoDevicesDialogState()
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(1);
        mds.setTitle(getControllerMenuName());
        mds.setMessage(Strings.getStrings().get(9));
        mds.setNextState(getMenuDisconnectedState());
        return mds;
    }

    final State getDeviceSearchErrorMessageState(Throwable t)
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(1);
        mds.setTitle(getControllerMenuName());
        mds.setNextState(getMenuDisconnectedState());

        // A SecurityException gets its own message; null and every other Throwable get the generic
        // search-error text.
        if (t instanceof SecurityException)
        {
            mds.setMessage(Strings.getStrings().get(26));
        }
        else
        {
            // all other problems map to the following
            mds.setMessage(Strings.getStrings().get(25));
        }
        return mds;
    }

    final State getCustomMessageDialogState(String message, State nextState)
    {
        MessageDialogState mds = new MessageDialogState(this);
        mds.setTimeoutMS(-1);
        mds.setDialogType(0);
        mds.setTitle(getControllerMenuName());
        mds.setMessage(message);
        mds.setNextState(nextState);
        return mds;
    }

    /**
     * Chooses between two message texts by the new setting. The enabled text is the same one used
     * by getAutoConnectAutoEnableMessageDialogState.
     */
    final State getAutoConnectSettingChangedMessageState(boolean enabled, State nextState)
    {
        if (enabled)
        {
            return getCustomMessageDialogState(Strings.getStrings().get(21), nextState);
        }
        else
        {
            return getCustomMessageDialogState(Strings.getStrings().get(22), nextState);
        }
    }

    final State getUnexpectedDisconnectMessageDialogState()
    {
        // After an unexpected disconnect, the dialog leads back to the disconnected menu.
        return getCustomMessageDialogState(Strings.getStrings().get(30),
                                           getMenuDisconnectedState());
    }
}
