/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.resource.Leaderboard. The best submitted
 * score of each leaderboard is kept in memory for the process.
 */
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Leaderboard
{
	private static final Map<String, Long> BEST = new HashMap<String, Long>();

	private final String id;

	public Leaderboard( String id )
	{
		this.id = id;
	}

	public String resourceID()
	{
		return id;
	}

	/** Records a score; returns true when it beats the best one so far. */
	boolean add( long score )
	{
		synchronized (BEST)
		{
			Long best = BEST.get( id );
			if (null != best && best.longValue() >= score)
			{
				return false;
			}
			BEST.put( id, Long.valueOf( score ) );
			return true;
		}
	}
}
