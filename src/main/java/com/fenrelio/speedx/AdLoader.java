package com.fenrelio.speedx;

import com.google.ads.AdRequest;

/**
 * Task loading either a Tapjoy or an AdMob advertisement, at most once every 30 seconds.
 */
final class AdLoader implements Runnable
{
    private GameActivity activity;

    /**
     * Initializes the task with the given activity.
     *
     * @param activity Activity to run the task in
     */
    AdLoader(GameActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (activity.adsEnabled())
        {
            long currentTime = System.currentTimeMillis();

            // A negative startTime means no ad was requested yet, so the first run loads at once;
            // later runs need more than 30 000 ms to pass.
            if (activity.startTime < 0 || currentTime - activity.startTime > 30 * 1000)
            {
                // About a third of requests go to Tapjoy, the rest to AdMob.
                if (activity.random.nextFloat() < 0.33f)
                {
                    activity.adType = GameActivity.AdType.TAPJOY;
                    com.tapjoy.l.a(activity.getApplicationContext()).a(activity.tapjoyListener);
                }
                else
                {
                    activity.adType = GameActivity.AdType.ADMOB;
                    activity.adView.loadAd(new AdRequest());
                }

                // Stamped on both branches, timing the interval from the request.
                activity.startTime = currentTime;
            }
        }
    }
}
