/*
 * Stand-in for the OpenFeint SDK class com.openfeint.internal.OpenFeintInternal. Only the members
 * the game calls: the offline notice is posted as a plain notification.
 */
package com.openfeint.internal;

import com.openfeint.api.Notification;

public final class OpenFeintInternal
{
	private static final OpenFeintInternal INSTANCE = new OpenFeintInternal();

	private OpenFeintInternal()
	{
	}

	public static OpenFeintInternal getInstance()
	{
		return INSTANCE;
	}

	public void showOfflineNotification( int code, String message )
	{
		Notification.post( new Notification( Notification.Category.Foreground, "offline notice " + code + message ) );
	}
}
