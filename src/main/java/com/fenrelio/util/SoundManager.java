/*
 * A single process-wide sound player over a SoundPool of up to four streams. loadSound records
 * each resource id together with the pool's sample id, and play looks up the resource and plays
 * it. Nothing plays until setEnabled(true), since enabled starts false.
 */
package com.fenrelio.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public final class SoundManager {

	private static SoundManager instance = new SoundManager ();
	
	private ArrayList loadedSounds = new ArrayList ();
	private SoundPool soundPool = new SoundPool (4, AudioManager.STREAM_MUSIC, 0);
	private boolean enabled;
	
	private SoundManager () {}
	
	public static SoundManager getInstance ()
	{
		return instance;
	}

	public final synchronized boolean loadSound (Context context, int resid)
	{
		int id = soundPool.load (context, resid, 1);
		loadedSounds.add (new int [] { resid, id });
		return true;
	}
	
	public final synchronized void setEnabled (boolean soundEnabled)
	{
		enabled = soundEnabled;
	}

	public final synchronized void play (int resid, float left,  float right)
	{
		if (enabled) {
			
    		int count = loadedSounds.size ();
    		for (int i = 0; i < count; i++) {
    			int[] data = (int[]) loadedSounds.get (i);
    			// If a resource was loaded twice, the first match wins. An unknown resid throws
    			// only while sound is enabled.
    			if (resid == data [0]) {
    				soundPool.play (data [1], left, right, 1, 0, 1f);
    				return ;
    			}
    		}
    		
    		throw new RuntimeException ("Invalid resid");
		}
	}
}
