/*
 * Draws non-negative whole numbers digit by digit. The constructor adds each digit 0..9 to the
 * shared LabelMaker as an inline label and caches its id and width. drawNumber then lays the digit
 * labels side by side using those widths, so digits of different widths sit tightly together.
 */
package com.fenrelio.glu.spritetext;

import android.graphics.Paint;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws whole numbers from one LabelMaker label per digit. It must be made between the label
 * maker's beginAdding and endAdding, and draws between its beginDrawing and endDrawing.
 */
public final class DigitSprites {
	private final LabelMaker	labels;
	/**
	 * Label id and unscaled width of each digit, indexed by the digit's value.
	 */
	private final int[]			digits	= new int[10];
	private final float[]		widths	= new float[10];

	public DigitSprites (GL10 gl, LabelMaker labels, Paint paint)
	{
		this.labels = labels;
		for (int i = 0; i < 10; i++)
		{
			digits[i] = labels.addInline (gl, Integer.toString (i), paint);
			widths[i] = labels.getWidth (digits[i]);
		}
	}

	/** Unscaled width of the widest digit. */
	public float getDigitWidth ()
	{
		float width = 0f;
		for (int i = 0; i < 10; i++)
			width = Math.max (width, widths[i]);
		return width;
	}

	/** Unscaled width of the number as drawn. */
	public float getWidth (int value)
	{
		String text = Integer.toString (value);
		float width = 0f;
		for (int i = 0; i < text.length (); i++)
			width += widths[text.charAt (i) - '0'];
		return width;
	}

	public void drawNumber (GL10 gl, float x, float y, float scale, LabelMaker.Anchor anchor, int value)
	{
		String text = Integer.toString (value);
		float left = x;
		// The anchor only moves the start point. For 42 at scale 2 with CENTER, left = x - (w4 +
		// w2). Any other anchor starts at x.
		if (anchor == LabelMaker.Anchor.CENTER)
			left -= getWidth (value) * scale / 2f;
		else if (anchor == LabelMaker.Anchor.CENTER_RIGHT)
			left -= getWidth (value) * scale;
		for (int i = 0; i < text.length (); i++)
		{
			int digit = text.charAt (i) - '0';
			labels.draw (gl, left, y, scale, LabelMaker.Anchor.CENTER_LEFT, digits[digit]);
			left += widths[digit] * scale;
		}
	}
}
