/*
 * Connects an external game controller to the game. Button presses become renderer navigation
 * calls. Status events set the activity's controllerReady and batteryLow flags and post connect or
 * disconnect tasks to the UI thread. While a delegate is set through setDelegate, it receives
 * presses and releases, and presses skip the built-in mapping. All button handling is skipped
 * while activity.controllerEnabled is false.
 */
package com.fenrelio.speedx;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IStatusListener;

final class ControllerListener implements IButtonListener, IStatusListener
{
    /**
     * Guarded by this object's lock. Null means presses use the built-in renderer mapping.
     */
    private IButtonListener delegate;
    private GameActivity activity;
    
    ControllerListener(GameActivity activity)
    {
        this.activity = activity;
    }

    public final void buttonPressed(ButtonEvent event)
    {
    	if (activity.controllerEnabled)
    	{
    		IButtonListener thisDelegate;
			// The delegate is copied under the lock and then called outside it, so setDelegate can
			// swap it during an event without the lock being held across the delegate's call.
			synchronized (this)
			{
				thisDelegate = delegate;
			}
    		
    		if (thisDelegate != null)
    		{
    			thisDelegate.buttonPressed(event);
    			// The early return means a delegate fully replaces the built-in mapping for
    			// presses.
    			return;
    		}
    		
    	    // Buttons go through the renderer as the DPAD keys do: game actions FIRE and A both activate
    	    // (a menu row, or the held powerup in a race), C is back; codes not listed here are ignored.
    	    if (Controller.GAME_FIRE == event.getButtonGameAction() || Controller.GAME_A == event.getButtonGameAction())
                activity.renderer.onActivate();
            else if (Controller.GAME_C == event.getButtonGameAction())
                activity.renderer.onBackKey(true);
    	    else if (Controller.GAME_UP == event.getButtonGameAction())
                activity.renderer.selectPrevious();
    	    else if (Controller.GAME_DOWN == event.getButtonGameAction())
                activity.renderer.selectNext();
    	    else if (Controller.GAME_LEFT == event.getButtonGameAction())
                activity.renderer.onLeft();
    	    else if (Controller.GAME_RIGHT == event.getButtonGameAction())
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
    		
    		// Without a delegate, releases do nothing; the built-in mapping acts on presses only.
    		if (thisDelegate != null)
    			thisDelegate.buttonReleased(event);
    	}
    }

    public final void batteryUpdate(BatteryEvent batteryEvent)
    {
        int currentLevel = batteryEvent.getCurrentLevel();
        // At or below the minimum level the main menu is rebuilt. For example, with a warning
        // level of 20 and a minimum of 5, a level of 5 rebuilds the menus and also sets
        // batteryLow.
        if (currentLevel <= batteryEvent.getMinimumLevel())
        	activity.renderer.mainMenu.rebuildMenus();
        
        // batteryLow is true only while the level is strictly below the warning level.
        activity.batteryLow = currentLevel < batteryEvent.getWarningLevel();
    }
    
    public final void connected(ControllerEvent event)
    {
        activity.controllerReady = true;
        TiltController sensorThread = activity.sensorThread;
        // The activity's sensor thread can be null; it is reset only when one exists.
        if (sensorThread != null)
            sensorThread.reset();
        
        activity.runOnUiThread(activity.connectedTask);
        
        // A fresh connection clears any earlier low-battery flag until the next battery update.
        activity.batteryLow = false;
    }

    public final void disconnected(DisconnectEvent event)
    {
        // Acts only when leaving the ready state, so a disconnect while already disconnected
        // changes nothing.
        if(activity.controllerReady)
        {
           activity.controllerReady = false;
           activity.renderer.mainMenu.rebuildMenus();
           activity.renderer.tiltFilter.reset();
           activity.runOnUiThread(activity.disconnectedTask);
           activity.batteryLow = false;
        }
    }

	public final synchronized void setDelegate(IButtonListener newDelegate)
	{
		this.delegate = newDelegate;
	}
}
