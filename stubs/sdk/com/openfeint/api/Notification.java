/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.Notification: an in-game notice (for
 * example an unlocked achievement). The stand-in asks the delegate whether to show it and logs it.
 */
package com.openfeint.api;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class Notification
{
	public enum Category
	{
		Achievement, Foreground
	}

	public static class Delegate
	{
		public boolean canShowNotification( Notification notification )
		{
			return true;
		}
	}

	private static Delegate delegate = new Delegate();

	private final Category category;
	private final String text;
	private final Map<String, Object> userData = new HashMap<String, Object>();

	public Notification( Category category, String text )
	{
		this.category = category;
		this.text = text;
	}

	public static void setDelegate( Delegate notificationDelegate )
	{
		delegate = notificationDelegate;
	}

	/** Posts the notice; returns whether the delegate let it show. */
	public static boolean post( Notification notification )
	{
		boolean shown = delegate.canShowNotification( notification );
		if (shown)
		{
			Log.i( "OpenFeint", notification.text );
		}
		return shown;
	}

	public Category getCategory()
	{
		return category;
	}

	public Map<String, Object> getUserData()
	{
		return userData;
	}
}
