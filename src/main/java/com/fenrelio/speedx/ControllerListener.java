package com.fenrelio.speedx;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IStatusListener;

final class ControllerListener implements IButtonListener, IStatusListener
{
    private IButtonListener delegate;
    private GameActivity activity;
    
    ControllerListener(GameActivity activity)
    {
        this.activity = activity;
    }

    public final void buttonPressed(ButtonEvent event)
    {
    	// While a delegate is set it receives every button; the built-in menu navigation below
    	// runs only when there is none.
    	if (activity.controllerEnabled)
    	{
    		IButtonListener thisDelegate;
			// The delegate is read under the lock but called outside it, so a slow handler never
			// blocks setDelegate.
			synchronized (this)
			{
				thisDelegate = delegate;
			}
    		
    		if (thisDelegate != null)
    		{
    			thisDelegate.buttonPressed(event);
    			return;
    		}
    		
    	    // Buttons go through the renderer as the DPAD keys do: game actions 5 and 6 both activate
    	    // (a menu row, or the held powerup in a race), 8 is back; codes not listed here are ignored.
    	    if (5 == event.getButtonGameAction() || 6 == event.getButtonGameAction())
                activity.renderer.onActivate();
            else if (8 == event.getButtonGameAction())
                activity.renderer.onBackKey(true);
    	    else if (1 == event.getButtonGameAction())
                activity.renderer.selectPrevious();
    	    else if (2 == event.getButtonGameAction())
                activity.renderer.selectNext();
    	    else if (3 == event.getButtonGameAction())
                activity.renderer.onLeft();
    	    else if (4 == event.getButtonGameAction())
                activity.renderer.onRight();
    	}
    }

    public final void buttonReleased(ButtonEvent event)
    {
    	if (activity.controllerEnabled)
    	{
    		IButtonListener thisDelegate;
			synchronized (this)
			{
				thisDelegate = delegate;
			}
    		
    		if (thisDelegate != null)
    			thisDelegate.buttonReleased(event);
    	}
    }

    public final void batteryUpdate(BatteryEvent batteryEvent)
    {
        int currentLevel = batteryEvent.getCurrentLevel();
        // Menus are rebuilt once the level reaches the minimum, not only when it drops below it.
        if (currentLevel <= batteryEvent.getMinimumLevel())
        	activity.renderer.mainMenu.rebuildMenus();
        
        // batteryLow is true only while the level is strictly below the warning level.
        activity.batteryLow = currentLevel < batteryEvent.getWarningLevel();
    }
    
    public final void connected(ControllerEvent arg0)
    {
        activity.controllerReady = true;
        // Read into a local so the null check and the reset() call use the same reference.
        TiltController sensorThread = activity.sensorThread;
        if (sensorThread != null)
            sensorThread.reset();
        
        activity.runOnUiThread(activity.connectedTask);
        
        activity.batteryLow = false;
    }

    public final void disconnected(DisconnectEvent event)
    {
        // Only the first disconnect after a connect resets state; repeated events do nothing.
        if(activity.controllerReady)
        {
           activity.controllerReady = false;
           activity.renderer.mainMenu.rebuildMenus();
           activity.renderer.tiltFilter.reset();
           activity.runOnUiThread(activity.disconnectedTask);
           activity.batteryLow = false;
        }
    }

	/**
	 * Passing null restores the built-in button handling.
	 */
	public final synchronized void setDelegate(IButtonListener newDelegate)
	{
		this.delegate = newDelegate;
	}
}
