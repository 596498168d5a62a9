/*
 * A single callback, taking a JoystickEvent for each joystick move.
 */
package com.ixrilia.zc.event;

/**
 * Receives the joystick events of a Controller.
 */
public interface IJoystickListener
{
    public void joystickMoved(JoystickEvent event);
}
