/*
 * Message dialog with one positive button that also shows the platform's alert icon beside its
 * title.
 */
package com.fenrelio.speedx.dialog;

import android.os.Bundle;

import com.fenrelio.speedx.GameActivity;

final class AlertConfirmDialog extends MessageDialog
{
	private UpgradeDialog shop;
	AlertConfirmDialog(UpgradeDialog shop, GameActivity activity, CharSequence title, CharSequence message, CharSequence positive)
	{
		super(activity, title, message, positive);
		this.shop = shop;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// The icon view lives in the layout that GameDialog inflates in onCreate, so it can only
		// be set after super.onCreate has run.
		setIconResource(android.R.drawable.ic_dialog_alert);
		setIconVisible(true);
	}
}
