/*
 * Carries one received offer to the ad host. The constructor stores the listener and the offer,
 * and run asks listener.adHost to build an ad view for listener.activity. Both of the listener's
 * fields are read at run time, not at construction.
 */
package com.fenrelio.speedx;

/**
 * Task handing a received offer to the ad manager.
 */
final class ShowOfferTask implements Runnable
{
    private FeatureAdListener listener;
    private com.tapjoy.o offer;

    /**
     * Initializes the task with the given listener.
     *
     * @param listener Listener providing the ad host and the activity
     * @param offer Received offer
     */
    ShowOfferTask(FeatureAdListener listener, com.tapjoy.o offer)
    {
        this.listener = listener;
        this.offer = offer;
    }

    @Override
    public final void run()
    {
        // Passes the offer on unchanged, on whichever thread runs this task.
        listener.adHost.createAdView(listener.activity, offer);
    }
}
