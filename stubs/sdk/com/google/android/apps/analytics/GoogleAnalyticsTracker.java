/*
 * Stand-in for the legacy Google Analytics SDK class
 * com.google.android.apps.analytics.GoogleAnalyticsTracker. The service is gone: page views are
 * logged while the tracker is started, and nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private volatile boolean started;

	private GoogleAnalyticsTracker()
	{
	}

	public static GoogleAnalyticsTracker getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The arguments are ignored; the SDK uses the account and dispatch period to send hits.
	 */
	public void start( String accountId, int dispatchPeriod, Context context )
	{
		started = true;
	}

	public void trackPageView( String page )
	{
		if (started)
		{
			Log.i( "Analytics", "page view " + page );
		}
	}

	public void stop()
	{
		started = false;
	}
}
