package com.fenrelio.speedx;

final class ShowDialogRunnable implements Runnable
{
    private GameActivity activity;
    
    ShowDialogRunnable(GameActivity activity)
    {
        this.activity = activity;
    }
    
    public final void run()
    {
        // The id must match a dialog that the activity's onCreateDialog builds.
        activity.showDialog(GameActivity.DIALOG_HELP);
    }
}
