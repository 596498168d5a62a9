package com.fenrelio.speedx.dialog;

/**
 * Calls pauseDrawing only if the dialog is still showing when this runs.
 */
final class PendingCloseTask implements Runnable
{
	private GameDialog dialog;
	PendingCloseTask(GameDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void run()
	{
		if (dialog.isShowing())
		{
			dialog.activity.pauseDrawing();
		}
	}
}
