/*
 * Plays one looping background track at a time and cross-fades between tracks by changing volume.
 * changeTrack starts a one-second fade to silence, and restartPlayer then swaps in the pending
 * track and fades it up. Fades and pending switches only advance while fade is called repeatedly
 * with the elapsed time. Track ids, state and volume are shared and mostly guarded by lock. While
 * disabled, requested tracks are only remembered.
 */
package com.fenrelio.utils;

import android.content.Context;
import android.media.MediaPlayer;
import com.fenrelio.glu.GLUtil;

public final class BgPlayer
{

	enum State
	{

		STOPPED,
		PAUSING,
		CHANGIN,
		PLAYING,
		PAUSED


	}


	private Context context;
	private MediaPlayer mediaPlayer;
	private float volume;
	private float fadeRemaining;
	private float targetVolume;
	private State state = State.STOPPED;
	private int pendingResId;
	private int currentResId;
	private boolean enabled;
	private Object lock = new Object();
	
	
	public BgPlayer(Context context)
	{
		this.context = context;
	}
	
	
	// Advances the current volume fade; when it ends, finishes a pending track change or pause.
	public final void fade(float elapsed)
	{
		if (0 < fadeRemaining)
		{
			fadeRemaining -= elapsed;
			
			// Once the time runs out, the volume snaps exactly to the target, so rounding in the
			// steps never leaves it short.
			if (0 >= fadeRemaining)
			{
				volume = targetVolume;
				applyVolume();
	
				switch (state)
				{
					case PAUSING:
						
						pause();
						state = State.PAUSED;
	
						break;
	
					case CHANGIN:
						
						restartPlayer();
	
						break;
				}
			}
			else
			{
				// The step is the share of the time left, e.g. 0.2 elapsed with 0.8 left gives
				// 0.25 of the remaining gap.
				volume = GLUtil.lerp(volume, targetVolume, elapsed / fadeRemaining);
				applyVolume();
			}
		}
	}
	
	
	public final void changeTrack(int resId)
	{
		synchronized(lock)
		{
			if (enabled)
			{
				pendingResId = resId;
	
				// A track that is playing or paused fades to silence over one second before the
				// switch, while from STOPPED the new track starts at once.
				if (State.STOPPED != state)
				{
					state = State.CHANGIN;
					startFade(0f, 1f);
				}
				else
				{
					volume = 0f;
					restartPlayer();
				}
			}
			else
			{
				// Only remembered, so setEnabled(true) can start it later.
				currentResId = resId;
			}
		}
	}
	
	
	public final void resume()
	{
		synchronized(lock)
		{
			if (enabled && State.PAUSED == state)
			{
				volume = 0f;
				// Fades up from silence to full volume in half a second.
				startFade(1f, 0.5f);
				applyVolume();
				state = State.PLAYING;
	
				if (mediaPlayer != null)
				{
					mediaPlayer.start();
				}
			}
		}
	}
	
	
	public final void pause()
	{
		synchronized(lock)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.pause();
			}
	
			state = State.PAUSED;
		}
	}
	
	
	public final void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			if (enabled != this.enabled)
			{
				if (enabled)
				{
					this.enabled = true;
					
					if (0 != currentResId)
					{
						changeTrack(currentResId);
					}
				}
				else
				{
					// This runs while still enabled, so the zero id becomes pending and the
					// fade-out ends in a stop.
					changeTrack(0);
					this.enabled = false;
				}
			}
		}
	}
	
	
	private void startFade(float targetVolume, float duration)
	{
		this.targetVolume = targetVolume;
		fadeRemaining = duration;
	}
	
	
	private void applyVolume()
	{
		synchronized(lock)
		{
			if (mediaPlayer != null)
			{
				mediaPlayer.setVolume(volume, volume);
			}
		}
	}
	
	
	// Releases the current player and starts the pending track, or stops if there is none.
	private void restartPlayer()
	{
		synchronized(lock)
		{
			// A stop (no pending track) runs once disabled too: setEnabled(false) fades out first.
			if (enabled || 0 == pendingResId)
			{
				if (mediaPlayer != null)
				{
					mediaPlayer.release();
					mediaPlayer = null;
				}
				
				if (0 != pendingResId)
				{
					// Volume, state and currentResId are updated even if create returns null.
					mediaPlayer = MediaPlayer.create(context, pendingResId);
				
					if (mediaPlayer != null)
					{
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
					}
				
					volume = 0f;
					applyVolume();
					
					startFade(1f, 1f);
					state = State.PLAYING;
					
					currentResId = pendingResId;
				}
				else
				{
					state = State.STOPPED;
				}
				
				pendingResId = 0;
			}
		}
	}


}
