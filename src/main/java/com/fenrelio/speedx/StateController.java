/*
 * Maps the StateManager's current state type to a UI action. Type 0 is hidden, 1 is a user choice,
 * 2 is processing and 3 is a message. Interactive paths (connect, openMenu, resumeCurrentState)
 * show a dialog for each state, and the dialogs and their listeners call back into showStateDialog
 * to move on. The automatic connect path shows nothing. It selects first choices, waits on
 * processing states through a listener, and unwinds everything else back to hidden. Actions that
 * are only valid from the hidden state trigger fallbackCallback instead.
 */
package com.fenrelio.speedx;

import com.fenrelio.speedx.dialog.MessageDialog;
import com.ixrilia.zc.AndroidApplicationStorage;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.ui.HiddenState;
import com.ixrilia.zc.ui.MessageDialogState;
import com.ixrilia.zc.ui.ProcessingDialogState;
import com.ixrilia.zc.ui.State;
import com.ixrilia.zc.ui.StateManager;
import com.ixrilia.zc.ui.UserChoiceState;

/**
 * Encapsulates the interaction between game activities and the state manager.
 */
public final class StateController {

    /**
     * Shared with ProcessingDialog and ProcessingDoneTask, which reach the activity, controller
     * and showStateDialog through these fields.
     */
    GameActivity activity;
    StateManager stateManager;
    Controller controller;
    private Action fallbackCallback;

    public StateController(GameActivity activity, Controller controller, Action fallbackCallback) {
        this.stateManager = StateManager.getStateManager(controller, AndroidApplicationStorage.getStorage(activity));
        this.activity = activity;
        this.controller = controller;
        this.fallbackCallback = fallbackCallback;
    }

    /**
     * Shows the current state again, going back from a choice with a single item.
     */
    void resumeCurrentState() {
        // With goBack true, a single-item choice is backed out of rather than selected, so
        // resuming never re-enters it.
        State currentState = this.stateManager.getCurrentState();
        switch (currentState.getStateType()) {
            case 1: // User choice.
                showChoice((UserChoiceState)currentState, true, true);
                break;

            default:
                showStateDialog(false);
                break;
        }
    }

    public final void connectIfAutoEnabled() {
        if (this.stateManager.isAutoConnectEnabled()) {
            startConnection(true);
        }
    }

    public final void connect() {
        startConnection(false);
    }

    public final void openMenu() {
        // The menu can only be opened from the hidden state. In any other state the fallback runs
        // instead.
        if (this.stateManager.getCurrentState().getStateType() == 0) {
            ((HiddenState)this.stateManager.getCurrentState()).showMenu();
            showStateDialog(false);
        }
        else {
            this.fallbackCallback.trigger();
        }
    }
    
    private void startConnection(boolean autoconnect) {
        if (autoconnect) {
            // The automatic path does nothing unless the state is hidden. It never triggers the
            // fallback.
            if (this.stateManager.getCurrentState().getStateType() == 0) {
                ((HiddenState)this.stateManager.getCurrentState()).startConnectionProcess();
                if (2 == this.stateManager.getCurrentState().getStateType()) {
                    awaitProcessing((ProcessingDialogState)this.stateManager.getCurrentState());
                }
                else {
                    // Any non-processing state produced by an automatic connect is unwound back to
                    // hidden without being shown.
                    unwindState(this.stateManager.getCurrentState());
                }
            }
        }
        else {
            if (this.stateManager.getCurrentState().getStateType() == 0) {
                ((HiddenState)this.stateManager.getCurrentState()).startConnectionProcess();
                // advance true lets the first single-item choice dialog be skipped.
                showStateDialog(true);
            }
            else {
                this.fallbackCallback.trigger();
            }
        }
    }

    void showStateDialog(boolean advance) {
        // Checks for the current state and shows the corresponding dialog.
        State currentState = this.stateManager.getCurrentState();
        switch (currentState.getStateType()) {
            case 1: // User choice.
                showChoice((UserChoiceState)currentState, advance, false);
                break;

            case 2: // Processing dialog.
                ProcessingDialogState processingState = (ProcessingDialogState)currentState;
                // A finished state gets no dialog. next() is called and the method recurses on the
                // manager's new current state.
                if (!processingState.isDone()) {
                    ProcessingDialog processingDialog = new ProcessingDialog(this, processingState, advance);
                    processingDialog.show();
                }
                else {
                    processingState.next();
                    showStateDialog(advance);
                }
                
                break;

            case 3: // Message dialog.
                MessageDialogState messageDialogState = (MessageDialogState)currentState;
                // Dialog type 0 gets the info icon and every other type gets the alert icon.
                MessageDialog messageDialog = new MessageDialog(this.activity, messageDialogState.getDialogType() ==
                        0
                        ? Integer.valueOf(android.R.drawable.ic_dialog_info)
                        : Integer.valueOf(android.R.drawable.ic_dialog_alert), messageDialogState.getTitle( ),
                        messageDialogState.getMessage());
                messageDialog.setOnDismissListener(new MessageDialogDismissListener(this, messageDialogState));
                messageDialog.show();
                break;

            // Types outside 1 to 3, including hidden, hand control to fallbackCallback.
            default:
                // Unknown state type.
                fallbackCallback.trigger();

                break;
        }
    }

    /**
     * Follows the state returned by each dismiss, cancel or back call until it reaches a hidden
     * state, then returns.
     */
    private static void unwindState(State currentState) {
        while (true) {
            switch (currentState.getStateType()) {
                case 0: // Hidden.
                    return;

                case 3: // Message dialog.
                    currentState = ((MessageDialogState)currentState).dismiss();
                    break;

                case 2: // Processing dialog.
                    currentState = ((ProcessingDialogState)currentState).cancel();
                    break;

                case 1: // User choice.
                    currentState = ((UserChoiceState)currentState).back();
                    break;
            }
        }
    }

    /**
     * Automatic counterpart of showChoice. It always picks index 0, whatever the number of
     * choices.
     */
    void handleState(State state) {
        if (1 == state.getStateType()) {
            // This doesn't actually pop up a dialog - it changes the current state.
            UserChoiceState choiceState = (UserChoiceState)state;
            State newState = choiceState.select(0);
            if (2 == newState.getStateType()) {
                awaitProcessing((ProcessingDialogState)newState);
            }
            else {
                unwindState(newState);
            }
        }
        else {
            unwindState(state);
        }
    }

    /**
     * Unfinished processing is left running with a ProcessingDialogListener attached. A finished
     * one feeds its successor straight back into handleState, which may recurse.
     */
    private void awaitProcessing(ProcessingDialogState processingDialogState) {
        if (!processingDialogState.isDone()) {
            processingDialogState.setProcessingDialogStateListener(new ProcessingDialogListener(this));
        }
        else {
            handleState(processingDialogState.next());
        }
    }

    final void showChoice(UserChoiceState currentState, boolean advance, boolean goBack) {
        // AutoAdvance only if there is exactly one item.
        if (advance && (1 == currentState.getChoiceList().length)) {
            if (goBack) {
                currentState.back();
            }
            else {
                currentState.select(0);
            }
            showStateDialog(false);
        }
        else {
            // Cancelling the list is handled by ChoiceCancelListener, which receives this state.
            ChoiceListDialog dialog = new ChoiceListDialog(this, this.activity, currentState);
            dialog.setOnCancelListener(new ChoiceCancelListener(this, currentState));
            dialog.show();
        }
    }
}
