/*
 * Runnable that opens the help dialog through the activity's showDialog, so the request can be
 * posted and run later.
 */
package com.fenrelio.speedx;

final class ShowHelpTask implements Runnable
{
    private GameActivity activity;
    
    ShowHelpTask(GameActivity activity)
    {
        this.activity = activity;
    }
    
    public final void run()
    {
        // Id 17 must match a dialog that the activity's onCreateDialog builds.
        activity.showDialog(GameActivity.DIALOG_HELP);
    }
}
