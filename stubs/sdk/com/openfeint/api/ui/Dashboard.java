/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.ui.Dashboard (the service's own screens).
 * There are no screens to show: opening one is logged.
 */
package com.openfeint.api.ui;

import android.util.Log;

public final class Dashboard
{
	private Dashboard()
	{
	}

	public static void open()
	{
		Log.i( "OpenFeint", "dashboard opened" );
	}

	public static void openLeaderboards()
	{
		Log.i( "OpenFeint", "leaderboards opened" );
	}
}
