/*
 * Carries only the disconnected Controller, which the constructor passes to ControllerEvent; the
 * unexpected flag is not kept.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Reports that a Controller has been disconnected.
 */
public final class DisconnectEvent extends ControllerEvent
{

    /**
     * @param isUnexpected false when the disconnect was asked for through Controller.disconnect();
     * no listener reads it
     */
    public DisconnectEvent(Controller controller, boolean isUnexpected)
    {
        super(controller);
    }
}
