/*
 * Close-button listener that cancels the dialog, so a cancel listener fires as well as the
 * dismiss.
 */
package com.fenrelio.speedx.dialog;

import android.view.View;

final class DialogCancelListener implements View.OnClickListener
{
	private GameDialog dialog;
	DialogCancelListener(GameDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.cancel();
	}
}
