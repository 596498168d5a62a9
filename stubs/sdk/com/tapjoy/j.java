/*
 * Stand-in for the Tapjoy SDK class com.tapjoy.j (obfuscated name): the per-install device id,
 * made once and kept in preferences.
 */
package com.tapjoy;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public final class j
{
	private j()
	{
	}

	public static synchronized String a( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( "tapjoy", Context.MODE_PRIVATE );
		String id = prefs.getString( "uuid", null );
		if (null == id)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString( "uuid", id ).commit();
		}
		return id;
	}
}
