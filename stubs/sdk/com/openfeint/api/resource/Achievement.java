/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.resource.Achievement. The service's
 * record of each achievement (unlocked, progress in percent) is kept in memory for the process;
 * load() copies it into the object and unlocking posts an achievement notification.
 */
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

import com.openfeint.api.Notification;

public class Achievement
{
	public abstract static class LoadCB
	{
		public abstract void onSuccess();
	}

	public abstract static class UpdateProgressionCB
	{
		public abstract void onSuccess( boolean complete );
	}

	private static final Map<String, Float> PROGRESS = new HashMap<String, Float>();

	public float percentComplete;
	public boolean isUnlocked;

	private final String id;

	public Achievement( String id )
	{
		this.id = id;
	}

	public void load( LoadCB cb )
	{
		synchronized (PROGRESS)
		{
			Float stored = PROGRESS.get( id );
			percentComplete = null == stored ? 0f : stored.floatValue();
		}
		isUnlocked = percentComplete >= 100f;
		if (null != cb)
		{
			// Called before load returns, with data from this process's memory. The SDK reads the
			// record from its server and calls back later.
			cb.onSuccess();
		}
	}

	public void unlock( UpdateProgressionCB cb )
	{
		updateProgression( 100f, cb );
	}

	/** Stores the higher of the stored and the given progress; 100 percent unlocks. */
	public void updateProgression( float percent, UpdateProgressionCB cb )
	{
		boolean newlyUnlocked;
		synchronized (PROGRESS)
		{
			Float stored = PROGRESS.get( id );
			float old = null == stored ? 0f : stored.floatValue();
			percentComplete = Math.max( old, Math.min( 100f, percent ) );
			PROGRESS.put( id, percentComplete );
			newlyUnlocked = old < 100f && percentComplete >= 100f;
		}
		isUnlocked = percentComplete >= 100f;
		if (newlyUnlocked)
		{
			Notification note = new Notification( Notification.Category.Achievement, "Achievement unlocked" );
			note.getUserData().put( "achievement", this );
			Notification.post( note );
		}
		if (null != cb)
		{
			cb.onSuccess( isUnlocked );
		}
	}
}
