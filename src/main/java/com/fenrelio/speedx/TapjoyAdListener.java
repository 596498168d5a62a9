package com.fenrelio.speedx;

import android.os.Message;
import android.view.View;

/** Tapjoy ad listener. */
final class TapjoyAdListener implements com.tapjoy.i {
    /** Main activity. */
    private GameActivity activity;

    /**
     * Creates new listener.
     * @param activity activity
     */
    TapjoyAdListener(final GameActivity activity) {
        this.activity = activity;
    }

    /** Called when ad operation fails. */
    @Override
    public void a() {
        // Both callbacks only post to the activity handler; AdHandler does the view work.
        activity.handler.sendEmptyMessage(1);
    }

    /** Sends view for showing ad. */
    @Override
    public void a(final View view) {
        // The view goes in obj for message 2, which AdHandler adds to the layout.
        Message msg = activity.handler.obtainMessage(2, view);
        activity.handler.sendMessage(msg);
    }

}
