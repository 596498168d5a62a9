/*
 * A menu entry that draws its text label and reacts to taps, in one of three modes: a plain
 * action, an on/off preference, or a preference that cycles through a list of options. applyColor
 * and drawLabel read the pressed, locked, disabled and pulsing flags, together with the press and
 * release times, and turn them into a color, a fade and a growing flash. onPressChanged must first
 * be called while menu.pressing is true, to record the press and release edges. It must be called
 * again once menu.pressing is false, which runs the pending action. The colors come from
 * MainMenu's static fields, and the text comes from the menu's labelMaker.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.spritetext.LabelMaker;
import com.fenrelio.util.SoundManager;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class MenuItem {
	int labelId;
	boolean disabled;
	boolean locked;
	boolean pressed;
	boolean toggled;
	boolean pulsing;

	PrefsAccess valueSource;
	ArrayList<IntStringPair> options;
	/**
	 * Holds the index from before the most recent cycle in onPressChanged; nothing in this class
	 * reads it.
	 */
	int previousIndex;

	/**
	 * currently selected option, zero indexed.
	 */
	int currentIndex;
	/**
	 * A scratch color that applyColor overwrites on every call, so drawing does not create a new
	 * object each frame.
	 */
	private Color2 drawColor;
	/**
	 * pressTime is set on each press edge, and releaseTime on each release edge and each completed
	 * action; the fades in applyColor (300 ms) and drawLabel (350 ms) are timed from these two
	 * values.
	 */
	long pressTime;
	long releaseTime;
	long lastChangeTime;
	private MainMenu menu;

	/**
	 * Plain item: options and valueSource stay null, so a completed press goes to the listener.
	 */
	public MenuItem(MainMenu menu, int textId) {
		this.menu = menu;
		this.currentIndex = 0;
		drawColor = new Color2();
		this.labelId = textId;
	}
	/**
	 * Toggle item: toggled starts true only when the stored state is exactly 1; valueSource must
	 * not be null.
	 */
	public MenuItem(MainMenu menu, int textId, PrefsAccess valueSource) {
		this.menu = menu;
		this.currentIndex = 0;
		drawColor = new Color2();
		this.labelId = textId;
		this.valueSource = valueSource;
		toggled = 1 == valueSource.getState();
	}
	/**
	 * options is a flat list in which each Integer value may be followed by a String description;
	 * a value with no description gets its position as its text, e.g. (5, "Low", 7) gives
	 * (5,"Low") and (7,"1"), and a non-Integer where a value is expected throws
	 * ClassCastException.
	 */
	public MenuItem(MainMenu menu, int textId, PrefsAccess valueSource, Object... options ) {
		this.menu = menu;
		this.currentIndex = 0;
		this.drawColor = new Color2();
		this.labelId = textId;
		this.valueSource = valueSource;
		this.options=new ArrayList<IntStringPair>();
		int len = options.length;
		int optionIndex = 0;
		for( int k=0; k < len; k++ ) {
			final Integer id = (Integer) options[k];	//	value
			String currentText;
			// The pre-increment consumes the description, so the loop does not read it again as a
			// value.
			if ( (k+1) < len && options[k+1] instanceof String )
					currentText = (String) options[++k];	//	desc
			else currentText=String.valueOf( optionIndex );
			this.options.add( new IntStringPair( id, currentText ) );
			optionIndex++;
		}
		int newVal=valueSource.getState();
		// The stored state is used as the option index; negative values and values from the number
		// of options up fall back to 0.
		if ( newVal < 0 || newVal >= this.options.size() ) {
			newVal=0;
		}
		currentIndex = newVal;
	}
	
	/**
	 * 
	 * @param gl
	 * @param now
	 * @param preferredAlpha - multiplies the alpha of the color.
	 */
	public final void applyColor( GL10 gl, long now, float preferredAlpha ) {
		final Color2 fill_color = drawColor;
		if ( pressed || locked ) {
			fill_color.set(MainMenu.colorHighlight.getRed(), MainMenu.colorHighlight.getGreen(), MainMenu.colorHighlight.getBlue(), MainMenu.colorHighlight.getAlpha() * preferredAlpha );
		} else {
			if ( disabled ) {
				fill_color.set(MainMenu.colorDim.getRed(), MainMenu.colorDim.getGreen(), MainMenu.colorDim.getBlue(), MainMenu.colorDim.getAlpha() * preferredAlpha );
			} else {
				// releaseTime starts at 0, so before any release the elapsed time is large and the
				// normal color is used.
				final long elapsed = now - releaseTime;
				if ( elapsed < 300 ) {
					// fade from the highlight back to the normal color after release
					final float ratio = elapsed / 300f;
					Color2.interpolate(MainMenu.colorHighlight, MainMenu.colorLight, ratio, fill_color);
					// The alpha is scaled after interpolating, because interpolate writes into
					// fill_color and replaces the earlier alpha.
					fill_color.set(fill_color.getRed(), fill_color.getGreen(), fill_color.getBlue(), fill_color.getAlpha() * preferredAlpha );
				} else fill_color.set(MainMenu.colorLight.getRed(), MainMenu.colorLight.getGreen(), MainMenu.colorLight.getBlue(), MainMenu.colorLight.getAlpha() * preferredAlpha );
				if ( pulsing ) {
					// The blend factor swings between 0 and 0.8 (sin between -1 and 1, times 0.4,
					// plus 0.4), with a period of about 1.26 s.
					Color2.interpolate(fill_color, MainMenu.colorHighlight, (float)Math.sin( now/200.0 ) * .4f + .4f, fill_color);			
				}
			}
		}		
		gl.glColor4f( fill_color.getRed(), fill_color.getGreen(), fill_color.getBlue(), fill_color.getAlpha() );
	}

	public void drawLabel( GL10 gl, long now, float centerX, float centerY, int width, int height, float text_zoom, float preferredAlpha ) {
		if ( pulsing ) {
			// Pulsing also slowly scales the alpha between 0.7 and 1.0.
			preferredAlpha = preferredAlpha * (.85f + .15f *(float)Math.sin( now/1500.0));
		}
		applyColor( gl, now, preferredAlpha );
		menu.labelMaker.draw(gl, centerX, centerY, text_zoom, LabelMaker.Anchor.CENTER, labelId);
		// For example, 175 ms after a press the ratio is 0.5: the white copy is drawn at half
		// alpha and twice the zoom, growing from 1x to 3x over 350 ms.
		float fade_ratio = (now - pressTime) / 350f;
		if ( fade_ratio < 1 ) {
			// growing white copy of the label after a press
			gl.glColor4f( 1, 1, 1, preferredAlpha * (1 - fade_ratio) );
			menu.labelMaker.drawScaled(gl, centerX, centerY, text_zoom, text_zoom * ((fade_ratio * 2) +1 ), LabelMaker.Anchor.CENTER, labelId);
		}
	}
	
	public void onPressChanged( long pressTime, boolean pressed, MenuActionListener listener ) { 
		// While pressing, only press and release edges are recorded, with a sound on press;
		// disabled items ignore them. The action runs later, when pressing is false and a press
		// is still pending.
		if ( menu.pressing ) {
			if ( pressed != this.pressed ) {
				if ( !disabled ) {
					// The assignment stores the new state and then branches on it.
					if ( (this.pressed = pressed) ) {
						SoundManager.getInstance().play( R.raw.button, 0.8f, 0.8f );
						this.pressTime = pressTime;
					} else {
						this.releaseTime = pressTime;
					} 
				}
			}
		}
		else {
			if ( this.pressed ) {
				this.pressed = false;
				if ( options == null ) {
					// A press held longer than 750 ms plays the sound a second time when the
					// action runs.
					if ( pressTime - this.pressTime > 750 )
						SoundManager.getInstance().play( R.raw.button, 0.8f, 0.8f );
					if ( valueSource != null ) {
						toggled = !toggled;
						valueSource.setEnabled(toggled);
					}
					else {
						listener.onMenuAction( pressTime, labelId );
					}
				} else {

					if ( pressTime - this.pressTime > 750 ) 
						SoundManager.getInstance().play( R.raw.button, 0.8f, 0.8f );
	
					previousIndex = currentIndex;
					// Wraps back to the first option, e.g. with 3 options index 2 becomes 0; an
					// empty option list would divide by zero here.
					currentIndex = (currentIndex+1) % options.size();
					valueSource.putEntry( currentIndex, options.get( currentIndex ).name );
				}
				// Setting releaseTime starts the 300 ms fade from the highlight color in
				// applyColor.
				lastChangeTime = releaseTime = pressTime;
			}
		}
	}

}
