package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Represents a button event that can be given to listeners of a Controller.
 */
public final class ButtonEvent extends ControllerEvent
{

    private final int buttonID;
    private final int gameAction;

    /**
     * Constructs the ButtonEvent object
     * 
     * @param controller the controller to which the button belongs
     * @param buttonID event ID of the button
     */
    public ButtonEvent(Controller controller, int buttonID)
    {
        super(controller);
        this.buttonID = buttonID;
        // The game action is looked up once, here, from the controller's configuration. Later
        // configuration changes do not alter this event. A null controller throws a
        // NullPointerException.
        this.gameAction = controller.getConfiguration().getButtonGameAction(buttonID);
    }

    /**
     * Constructs the ButtonEvent object
     * 
     * @param controller the controller to which the button belongs
     * @param buttonID a value that identifies the button that this event came from
     * @param gameAction a value to associate with this button which can be a MIDP game action
     * constant or any other button association
     */
    public ButtonEvent(Controller controller, int buttonID, int gameAction)
    {
        super(controller);
        this.buttonID = buttonID;
        // The game action is stored exactly as given, with no configuration lookup.
        this.gameAction = gameAction;
    }

    /**
     * Returns the numeric ID of the button from which this event came from.
     * 
     * @return numeric ID of the button from which this event came from
     */
    public final int getButtonID()
    {
        return buttonID;
    }

    /**
     * Returns the numeric game action of the button.
     * 
     * @return game action constant value associated with this button
     */
    public final int getButtonGameAction()
    {
        return gameAction;
    }
}
