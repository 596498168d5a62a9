/*
 * Holds one battery reading for status listeners: the constructor stores the current, minimum and
 * warning levels, and the three getters return them unchanged. The top of the scale passed to the
 * constructor is not kept.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Reports the battery level of a Controller, with the levels of its scale.
 */
public final class BatteryEvent extends ControllerEvent
{

    /**
     * No order among the three levels is checked, so a current level below the minimum is stored
     * as given.
     */
    private final int currentLevel;
    private final int minimumLevel;
    private final int warningLevel;

    /**
     * @param maxBatteryLevel the top of the scale; no listener reads it
     */
    public BatteryEvent(Controller controller, int batteryLevel, int minBatteryLevel, int warningBatteryLevel,
            int maxBatteryLevel)
    {
        super(controller);
        this.currentLevel = batteryLevel;
        this.minimumLevel = minBatteryLevel;
        this.warningLevel = warningBatteryLevel;
    }

    public final int getCurrentLevel()
    {
        return currentLevel;
    }

    /**
     * At or below this level the controller stops working.
     */
    public final int getMinimumLevel()
    {
        return minimumLevel;
    }

    /**
     * Below this level the battery is low.
     */
    public final int getWarningLevel()
    {
        return warningLevel;
    }
}
