/*
 * One label in a carousel menu. buildTexture turns its text into a sprite-text label and keeps the
 * returned labelId. applyColor picks the GL colour from the label's pressed, selected, disabled
 * and release-time state. run reports the label's id to the owner's listener, so it can be posted
 * as a Runnable.
 */
package com.fenrelio.speedx;

import android.graphics.Paint;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.spritetext.LabelMaker;

import javax.microedition.khronos.opengles.GL10;

final class TextLabel implements Runnable
{
	int labelId;
	boolean disabled;
	long pressTime;
	long releaseTime;
	boolean pressed;
	boolean selected;
	boolean hidden;
	private CarouselMenu owner;
	private int id;
	private String text;
	private Color2 colorTemp;

	public TextLabel(CarouselMenu owner, int id, String text)
	{
		this.owner = owner;
		this.colorTemp = new Color2();
		this.id = id;
		this.text = text;
	}

	public final void run()
	{
		// If the owning menu has no listener, running the label does nothing.
		if (owner.listener != null)
			owner.listener.onSelected(id);
	}

	public void buildTexture(GL10 gl, LabelMaker labelMaker, Paint paint)
	{
		labelId = labelMaker.add(gl, text, paint);
	}

	/**
	 * Precedence: pressed or selected first, then disabled, then fade, then steady.
	 */
	public void applyColor(GL10 gl, long timeNow)
	{
		if (pressed || selected)
		{
			gl.glColor4f(MainMenu.colorHighlight.getRed(), MainMenu.colorHighlight.getGreen(),
					MainMenu.colorHighlight.getBlue(), MainMenu.colorHighlight.getAlpha());
		}
		else if (disabled)
		{
			gl.glColor4f(MainMenu.colorDim.getRed(), MainMenu.colorDim.getGreen(),
					MainMenu.colorDim.getBlue(), MainMenu.colorDim.getAlpha());
		}
		else if ((timeNow - releaseTime) < 300)
		{
			// Fades from the highlight colour to the normal colour over 300 ms after release. At
			// 150 ms the fraction is 0.5, halfway between the two colours.
			float fraction = (timeNow - releaseTime) / 300.0f;
			Color2.interpolate(MainMenu.colorHighlight, MainMenu.colorLight, fraction, colorTemp);
			gl.glColor4f(colorTemp.getRed(), colorTemp.getGreen(), colorTemp.getBlue(), colorTemp.getAlpha());
		}
		else
		{
			gl.glColor4f(MainMenu.colorLight.getRed(), MainMenu.colorLight.getGreen(),
					MainMenu.colorLight.getBlue(), MainMenu.colorLight.getAlpha());
		}
	}
}
