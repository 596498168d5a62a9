/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.resource.Score: a score submitted to a
 * leaderboard (kept in the Leaderboard stand-in's memory, and logged).
 */
package com.openfeint.api.resource;

import android.util.Log;

public class Score
{
	public abstract static class SubmitToCB
	{
		public abstract void onSuccess( boolean newHighScore );
	}

	public final long score;

	public Score( long score )
	{
		this.score = score;
	}

	public void submitTo( Leaderboard leaderboard, SubmitToCB cb )
	{
		boolean best = leaderboard.add( score );
		Log.i( "OpenFeint", "score " + score + " submitted to " + leaderboard.resourceID() );
		if (null != cb)
		{
			cb.onSuccess( best );
		}
	}
}
