/*
 * Stand-in for the OpenFeint SDK class com.openfeint.api.OpenFeintDelegate: callbacks of the
 * sign-in flow. Only the members the game uses.
 */
package com.openfeint.api;

import android.content.Context;

public class OpenFeintDelegate
{
	/** Returns true when the game handles the approval itself (it then calls userApprovedFeint). */
	public boolean showCustomApprovalFlow( Context context )
	{
		return false;
	}
}
