/*
 * Turns analog joystick movement into direction button presses and releases for a button listener.
 * Each axis is scaled to -100..100 and handled on its own, with values from -50 to 50 counting as
 * no direction. The mapper remembers the last event per axis and reports only changes, always
 * releasing the old direction before pressing the new one.
 */
package com.fenrelio.speedx;

import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

final class JoystickButtonMapper implements IJoystickListener
{
	//
	// Methods
	//

	public JoystickButtonMapper( IButtonListener listener )
	{
		this.listener = listener;
	}


	@Override
	public final void joystickMoved( JoystickEvent event )
	{
		ButtonEvent newEvent = null;
		int x = event.getScaledX( -100, 100 );
		if ( x < -50 )
		{
			newEvent = leftEvent;
		}
		else if ( x > 50 )
		{
			newEvent = rightEvent;
		}
		// Events are shared instances, so reference comparison detects a change. For example, x
		// going from 80 to 20 releases right and presses nothing, while 80 to -70 releases right
		// and then presses left.
		if ( currentX != newEvent )
		{
			if ( currentX != null )
			{
				listener.buttonReleased( currentX );
			}
			currentX = newEvent;
			if ( currentX != null )
			{
				listener.buttonPressed( currentX );
			}
		}

		newEvent = null;
		int y = event.getScaledY( -100, 100 );
		if ( y < -50 )
		{
			newEvent = upEvent;
		}
		else if ( y > 50 )
		{
			newEvent = downEvent;
		}
		if ( currentY != newEvent )
		{
			if ( currentY != null )
			{
				listener.buttonReleased( currentY );
			}
			currentY = newEvent;
			if ( currentY != null )
			{
				listener.buttonPressed( currentY );
			}
		}
	}

	//
	// Data
	//

	private IButtonListener listener;
	private ButtonEvent currentX;
	private ButtonEvent currentY;
	private ButtonEvent upEvent = new ButtonEvent( null, -1, Controller.GAME_UP );
	private ButtonEvent downEvent = new ButtonEvent( null, -1, Controller.GAME_DOWN );
	private ButtonEvent leftEvent = new ButtonEvent( null, -1, Controller.GAME_LEFT );
	private ButtonEvent rightEvent = new ButtonEvent( null, -1, Controller.GAME_RIGHT );
}
