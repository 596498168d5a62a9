package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * Represents a joystick movement event that can be given to listeners of a Controller.
 */
public final class JoystickEvent extends ControllerEvent
{

    /**
     * Raw positions are stored as given. Nothing checks that they lie within their min..max
     * bounds.
     */
    private final int x;
    private final int y;
    private final int joystickID;

    /**
     * Each event carries its own bounds, so the scaled getters need no shared state.
     */
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    /**
     * Constructs a JoystickEvent object
     * 
     * @param controller The Controller object that generated this event.
     * @param joystickID event ID for the joystick
     * @param x raw absolute position of the joystick in x dimension
     * @param y raw absolute position of the joystick in y dimension
     * @param minX minimum value that the x argument will take
     * @param maxX maximum value that the x argument will take
     * @param minY minimum value that the y argument will take
     * @param maxY maximum value that the y argument will take
     */
    public JoystickEvent(Controller controller, int joystickID, int x, int y, int minX, int maxX,
            int minY, int maxY)
    {
        // Bounds are not validated. The scaled getters handle minX == maxX, reversed bounds and
        // out-of-range positions.
        super(controller);
        this.joystickID = joystickID;
        this.x = x;
        this.y = y;

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Returns the absolute position of the x position of the joystick. If before you received a
     * JoystickEvent with x=2 and this time the x = 1, then this means that the user moved the
     * joystick one unit in the negative x dimension.
     * 
     * @return absolute x position of the joystick
     */
    public final int getX()
    {
        // This is the unscaled value passed to the constructor. It may fall outside
        // getMinX()..getMaxX().
        return x;
    }

    /**
     * Returns the absolute position of the y position of the joystick. If before you received a
     * JoystickEvent with y=2 and this time the y = 1, then this means that the user moved the
     * joystick one unit in the negative y dimension.
     * 
     * @return absolute y position of the joystick
     */
    public final int getY()
    {
        return y;
    }

    /**
     * Gets the minimum value of the x coordinate.
     * 
     * @return minimum x coordinate value
     */
    public final int getMinX()
    {
        return minX;
    }

    /**
     * Gets the maximum value of the x coordinate.
     * 
     * @return maximum x coordinate value
     */
    public final int getMaxX()
    {
        return maxX;
    }

    /**
     * Gets the minimum value of the y coordinate.
     * 
     * @return minimum y coordinate value
     */
    public final int getMinY()
    {
        return minY;
    }

    /**
     * Gets the maximum value of the y coordinate.
     * 
     * @return maximum y coordinate value
     */
    public final int getMaxY()
    {
        return maxY;
    }

    /**
     * Returns the numeric ID of the joystick from which this event came from.
     * 
     * @return joystick ID from which this event came from
     */
    public final int getJoystickID()
    {
        return joystickID;
    }

    /**
     * Returns the position of the joystick in x dimension scaled to the interval from newMin to
     * newMax. Therefore, if the x position of the joystick ranges from -3 to 3 and you pass newMin =
     * -100 and newMax = 100 then this function will return some number from -100 to 100. For
     * example if the x position of the joystick is 2, then this function returns 5/6 * 200 - 100 = 67.
     * 
     * @param newMin lower bound of the target interval
     * @param newMax upper bound of the target interval
     * @return absolute position of the joystick in x dimension scaled to the interval from newMin to newMax
     */
    public final int getScaledX(int newMin, int newMax)
    {
        // x is clamped to minX..maxX before scaling. If minX == maxX, the result is always newMin.
        // If newMin > newMax, only one of the two bounds is returned.
        return scale(this.x, minX, maxX, newMin, newMax);
    }

    /**
     * Returns the position of the joystick in y dimension scaled to the interval from newMin to
     * newMax. Therefore, if the y position of the joystick ranges from -3 to 3 and you pass newMin =
     * -100 and newMax = 100 then this function will return some number from -100 to 100. For
     * example if the y position of the joystick is 2, then this function returns 5/6 * 200 - 100 = 67.
     * 
     * @param newMin lower bound of the target interval
     * @param newMax upper bound of the target interval
     * @return absolute position of the joystick in y dimension scaled to the interval from newMin to newMax
     */
    public final int getScaledY(int newMin, int newMax)
    {
        // y is clamped to minY..maxY before scaling. If minY == maxY, the result is always newMin.
        // If newMin > newMax, only one of the two bounds is returned.
        return scale(this.y, minY, maxY, newMin, newMax);
    }
}
