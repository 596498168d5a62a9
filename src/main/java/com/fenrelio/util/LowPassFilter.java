/*
 * Smooths a stream of samples by exponential smoothing, then zeroes small results and rounds to a
 * step before scaling.
 */
package com.fenrelio.util;

public final class LowPassFilter {

	private float	oldest = 0, middle = 0, newest;
	private float	value = 0;
	private float	alpha = 0.4f;
	private float	step = 0.2f;
	private float	dead_zone = 0;
	private float	scale = 1;
	private boolean	averaging = false;

	public final float filter (float v)
	{
		if (averaging) {
			v = (oldest + middle + v) / 3;
			oldest = middle;
			middle = newest;
		}
		// With alpha 0.4 and step 0.2, a sample of 1 from value 0 gives 0.4; a second sample of 1
		// gives 0.64, rounded to 0.6. The rounded value is kept as the state.
		value = value * (1 - alpha) + v * alpha;
		if (Math.abs (value) <= dead_zone)
			value = 0;
		if (step != 0)
			value = Math.round (value / step) * step;
		return value * scale;
	}

	public final void setParams (float scale, float step, float dead_zone, float alpha)
	{
		this.scale = scale;
		this.step = step;
		this.dead_zone = dead_zone;
		this.alpha = alpha;
	}

	public final void reset ()
	{
		this.value = 0;
	}

	public final String toString ()
	{
		return "[" + value + ", " + alpha + "]";
	}
}
