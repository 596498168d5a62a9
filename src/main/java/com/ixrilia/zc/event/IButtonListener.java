/*
 * Two callbacks taking a ButtonEvent, one for a press and one for a release.
 */
package com.ixrilia.zc.event;

/**
 * Receives the button events of a Controller.
 */
public interface IButtonListener
{
    public void buttonPressed(ButtonEvent event);

    public void buttonReleased(ButtonEvent event);
}
