/*
 * Three callbacks: connection gets a plain ControllerEvent, while battery and disconnection get
 * their own event subclasses.
 */
package com.ixrilia.zc.event;

/**
 * Receives the battery, connection and disconnection events of a Controller.
 */
public interface IStatusListener
{
    public void batteryUpdate(BatteryEvent event);

    public void connected(ControllerEvent event);

    public void disconnected(DisconnectEvent event);
}
