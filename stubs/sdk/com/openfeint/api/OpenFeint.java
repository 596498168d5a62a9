/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.OpenFeint (sign-in and achievement service,
 * shut down). Only the members the game calls. It keeps the sign-in state in memory and calls no server:
 * the service counts as connected while a user is signed in.
 */
package com.openfeint.api;

import android.content.Context;

public final class OpenFeint
{
	private static volatile boolean loggedIn;

	private OpenFeint()
	{
	}

	/** Starts the service; the delegate is asked to approve the sign-in, which signs the user in. */
	public static void initialize( Context ctx, OpenFeintDelegate feintDelegate )
	{
		if (!loggedIn && null != feintDelegate && !feintDelegate.showCustomApprovalFlow( ctx ))
		{
			userApprovedFeint();
		}
	}

	public static void userApprovedFeint()
	{
		loggedIn = true;
	}

	public static void logoutUser()
	{
		loggedIn = false;
	}

	public static boolean isUserLoggedIn()
	{
		return loggedIn;
	}

	public static boolean isNetworkConnected()
	{
		return loggedIn;
	}
}
