/*
 * Implements four kinds of progress dialog, chosen by stateType: canceling a device search,
 * connecting, disconnecting and searching for devices. The StateManager calls start(), which picks
 * a fallback next state, sets the title and message, clears the done flag and starts a new thread
 * on this object. run() waits until the UI has attached a listener and then does the blocking
 * work. The work may replace the next state according to its outcome, and every run branch ends
 * with setDone(true), which lets the UI call next(). The object is also the IProgressMonitor
 * handed to the device search.
 */
package com.ixrilia.zc.ui;

import android.os.Looper;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.IDeviceSearch;
import com.ixrilia.zc.IProgressMonitor;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

final class ProcessingDialogStateImpl extends ProcessingDialogState implements IProgressMonitor, Runnable
{
    protected static final int CANCELING_DEVICE_SEARCH_STATE = 0;
    protected static final int CONNECTING_STATE = 1;
    protected static final int DISCONNECTING_STATE = 2;
    protected static final int SEARCHING_FOR_DEVICES_STATE = 3;

    private int stateType;
    private State postFailMessageState;
    private IStreamConnector connector;

    public ProcessingDialogStateImpl(StateManager manager, int stateType)
    {
        super(manager);
        this.stateType = stateType;
        // Only the search type sets a cancel target at construction, so only that dialog can be
        // cancelled; any unknown type throws IllegalStateException here and again in start() and
        // run().
        switch (stateType)
        {
        case CANCELING_DEVICE_SEARCH_STATE:
        case CONNECTING_STATE:
        case DISCONNECTING_STATE:
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            initSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    protected final void start()
    {
        switch (stateType)
        {
        case CANCELING_DEVICE_SEARCH_STATE:
            startCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            startConnectingState();
            break;
        case DISCONNECTING_STATE:
            startDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            startSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
    }

    public final void run()
    {
        // wait until the UI has set a listener
        while (getProcessingDialogStateListener() == null)
        {
            // The work does not begin until the UI is showing this state; the thread yields in a
            // loop until setProcessingDialogStateListener has been called with a listener.
            Thread.yield();
        }

        // Prepare a Looper for this worker thread.
        Looper.prepare();
        
        switch (stateType)
        {
        case CANCELING_DEVICE_SEARCH_STATE:
            runCancelingDeviceSearchState();
            break;
        case CONNECTING_STATE:
            runConnectingState();
            break;
        case DISCONNECTING_STATE:
            runDisconnectingState();
            break;
        case SEARCHING_FOR_DEVICES_STATE:
            runSearchingForDevicesState();
            break;
        default:
            throw new IllegalStateException();
        }
        
        // loop() runs what the work has posted to this thread's Looper, then ends the thread.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    protected final void initCancelingDeviceSearchState()
    {
    }

    protected final void startCancelingDeviceSearchState()
    {
        // The dialog returns to where the UI was entered from: the hidden state if it was opened
        // through the start-connection flow, otherwise the disconnected menu.
        if (getStateManager().getEnteredUiViaStartConnectionProcess()) setNextState(getStateManager().getHiddenState());
        else setNextState(getStateManager().getMenuDisconnectedState());
        setTitle(Strings.getStrings().get(0));
        super.setMessage(Strings.getStrings().get(8));
        setDone(false);
        (new Thread(this)).start();
    }

    protected final void runCancelingDeviceSearchState()
    {
        try
        {
            IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();
            // cancel() only requests the stop. The loop then polls every 250 ms until the search
            // reports that it is no longer searching, and an interrupt just leads to another poll.
            deviceSearch.cancel();
            while (deviceSearch.isSearching())
            {
                try
                {
                    Thread.sleep(250);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        catch (Throwable t)
        {
            // if any exceptions are thrown,
            // then the device search can't be canceled.
            // All I can do is hide the dialog.
        }
        // Done is signalled even when canceling threw, so the dialog can always move on to the
        // next state set in startCancelingDeviceSearchState.
        this.setDone(true);
    }

    final void initConnectingState()
    {
    }

    final void setStreamConnectorConnectingState(IStreamConnector connector)
    {
        this.connector = connector;
    }

    final void setPostFailMessageStateConnectingState(State state)
    {
        this.postFailMessageState = state;
    }

    protected final void startConnectingState()
    {
        this.setDone(false);
        setTitle(Strings.getStrings().get(0));
        super.setMessage(Strings.getStrings().get(10, new String[]{connector.getName()}));
        // Failure is the default outcome; runConnectingState replaces it only on a
        // SecurityException or when the controller reports that it is connected.
        setNextState(getStateManager().getConnectionFailedMessageDialogState(null, postFailMessageState));
        (new Thread(this)).start();
    }

    protected final void runConnectingState()
    {
        try
        {
            Controller controller = getStateManager().getController();
            try
            {
                // The attempt is recorded before connecting, so getConnectAttemptMade() is true
                // even if connect throws.
                getStateManager().setLastAttemptedConnection(connector);
                controller.connect(connector);
            }
            catch (SecurityException se)
            {
                // A SecurityException is not rethrown. It only swaps in the failure dialog that
                // shows the security message, and the isConnected check still runs afterwards.
                setNextState(getStateManager().getConnectionFailedMessageDialogState(se, postFailMessageState));
            }
            // Success is judged by isConnected rather than by connect returning normally. A
            // connect that returns without connecting leaves the failure dialog in place.
            if (controller.isConnected())
            {
                // This must come before getConnectionWorkedMessageDialogState, which reads both
                // the new last connector and the auto-connect flag that setLastStreamConnector may
                // have just set.
                getStateManager().setLastStreamConnector(connector);
                setNextState(getStateManager().getConnectionWorkedMessageDialogState());
            }
        }
        catch (Throwable t)
        {
            // if any exceptions are thrown,
            // then the connection process failed.
            setNextState(getStateManager().getConnectionFailedMessageDialogState(null, postFailMessageState));
        }
        finally
        {
            this.setDone(true);
        }
    }

    final void initDisconnectingState()
    {
    }

    protected final void startDisconnectingState()
    {
        this.setDone(false);
        setTitle(Strings.getStrings().get(0));
        IStreamConnector streamConnector = getStateManager().getLastStreamConnector();
        // This needs a last stream connector to be known, because its name is formatted into the
        // message.
        super.setMessage(Strings.getStrings().get(13, new String[]{streamConnector.getName()}));
        // Failure is the default. An IOException from disconnect is ignored, and success is
        // decided only by isConnected returning false afterwards.
        setNextState(getStateManager().getDisconnectFailedMessageDialogState());
        (new Thread(this)).start();
    }

    protected final void runDisconnectingState()
    {
        try
        {
            Controller controller = getStateManager().getController();
            try
            {
                controller.disconnect();
            }
            catch (IOException ioe)
            {
            }
            if (!controller.isConnected())
            {
                setNextState(getStateManager().getDisconnectWorkedMessageDialogState());
            }
        }
        catch (Throwable t)
        {
            // if any exceptions are thrown,
            // then the disconnect process failed.
        }
        finally
        {
            this.setDone(true);
        }
    }

    final void initSearchingForDevicesState()
    {
        // The cancel target is created, or reused, through the manager's lazy getter when this
        // state is constructed.
        setCancelState(getStateManager().getCancelingDeviceSearchState());
    }

    protected final void startSearchingForDevicesState()
    {
        this.setDone(false);
        setTitle(Strings.getStrings().get(0));
        super.setMessage(Strings.getStrings().get(5));
        // "Found no devices" is the default, kept unless the search yields a non-empty list or
        // throws.
        setNextState(getStateManager().getFoundNoDevicesDialogState());
        (new Thread(this)).start();
    }

    protected final void runSearchingForDevicesState()
    {
        try
        {
            IDeviceSearch deviceSearch = getStateManager().getDeviceSearch();
            try
            {
                // The search receives this object as its progress monitor. The connector list is
                // read right after findDevices returns.
                deviceSearch.findDevices(this);
                Vector streamConnectorList = deviceSearch.getStreamConnectorList();
                // A null or empty list keeps the "found no devices" dialog as the next state.
                if (streamConnectorList != null && streamConnectorList.size() > 0)
                {
                    setNextState(getStateManager().getShowingDiscoveredDeviceListState());
                }
            }
            catch (SecurityException se)
            {
                setNextState(getStateManager().getDeviceSearchErrorMessageState(se));
            }
        }
        catch (Throwable t)
        {
            // Security problems and all other failures go through the same factory, which picks
            // the message by the type of the Throwable.
            setNextState(getStateManager().getDeviceSearchErrorMessageState(t));
        }
        finally
        {
            this.setDone(true);
        }
    }

    /**
     * This override only widens access to public; the behaviour is that of the superclass.
     */
    public final void setMessage(String message)
    {
        super.setMessage(message);
    }
}
