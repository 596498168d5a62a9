/*
 * Runs a polling thread that every pollIntervalMs copies the latest three control values and
 * passes them to the consumer. The values come from one of two sources. Sensor events are stored
 * only while the joystick is disabled or not ready, and joystick events only while it is both
 * enabled and ready. The callbacks and the poll loop share sensorValues under this object's lock.
 * Interrupting the thread ends the loop.
 */
package com.fenrelio.speedx;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.JoystickEvent;

/**
 * Thread collecting values from the sensor or the joystick and
 * periodically passing them to a consumer.
 */
final class TiltController extends Thread implements SensorEventListener, IJoystickListener
{
    private FloatArrayListener listener;
    private GameActivity activity;
    /**
     * Latest control values, written by the sensor and joystick callbacks and read by run, always
     * under this object's lock.
     */
    private float[] sensorValues = new float[3];
    private long pollIntervalMs = 20;

    /**
     * Initializes the controller of the given activity.
     *
     * @param activity Activity to use
     * @param consumer Value consumer
     */
    public TiltController(GameActivity activity, FloatArrayListener consumer)
    {
        this.activity = activity;
        listener = consumer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        try
        {
            // The same array is passed on every call, so its contents are overwritten on the next
            // poll.
            float[] proxied = new float[3];

            while (true)
            {
                // keep this synchronized to capture the values atomically
                synchronized (this)
                {
                    // wait releases the lock while idle, so callbacks can update values meanwhile;
                    // an interrupt throws and ends the loop.
                    wait(pollIntervalMs);
                    proxied[0] = sensorValues[0];
                    proxied[1] = sensorValues[1];
                    proxied[2] = sensorValues[2];
                }

                // Called outside the lock, so a slow consumer does not hold up the callbacks.
                listener.onValues(proxied);
            }
        }
        catch (InterruptedException e)
        {
            // stop the thread
        }
    }

    /**
     * Resets values to their default values.
     */
    public final synchronized void reset()
    {
        sensorValues[0] = 0;
        sensorValues[1] = 0;
        sensorValues[2] = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // not implemented
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void onSensorChanged(SensorEvent event)
    {
        if (!activity.controllerEnabled || !activity.controllerReady)
        {
            sensorValues[0] = event.values[0];
            sensorValues[1] = event.values[1];
            sensorValues[2] = event.values[2];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void joystickMoved(JoystickEvent event)
    {
        if (activity.controllerEnabled && activity.controllerReady)
        {
            final int RANGE = 1000;
            final int VALID_RANGE = 250;

            int xScaled = event.getScaledX(-RANGE, RANGE);
            float sign = Math.signum(xScaled);
            // Scaled values within ±250 of centre fall in a dead zone and become zero.
            int xValue = Math.abs(xScaled) - VALID_RANGE;

            if (xValue < 0)
            {
                xValue = 0;
            }

            // Example: 625 leaves 375, and 375 / 750 = 0.5, then 0.5 * (1 * 2 * 0.5) = 0.5. The
            // result is 2 * sign * x², so full deflection gives ±2.
            float xCtrl = (float)xValue / (RANGE - VALID_RANGE);
            xCtrl *= sign * 2 * xCtrl;

            sensorValues[0] = -xCtrl;
            sensorValues[1] = xCtrl;
            sensorValues[2] = 0;
        }
    }
}
