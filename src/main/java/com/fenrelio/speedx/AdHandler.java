/*
 * Switches the banner area of the main layout between ad sources as messages arrive on this
 * handler's thread. Codes 1 and 3 report a failed load and cause one switch to the other source,
 * which is recorded in activity.adType. Code 2 carries a view that is shown in place of adView,
 * and code 4 removes that view and shows adView again.
 */
package com.fenrelio.speedx;

import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;

/** Handles advertisements. */
final class AdHandler extends Handler {
    /** Activity. */
    private GameActivity activity;

    /** Creates new instance. */
    AdHandler(final GameActivity activity) {
        this.activity = activity;
    }

    /** Handles AD display state changes. */
    @Override
    public void handleMessage(final Message msg) {
        // The parent and the metrics are fetched for every message, but only codes 2 and 4 use the
        // parent, and only code 2 uses the metrics.
        FrameLayout parent = (FrameLayout) activity.findViewById(R.id.main_layout);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        switch (msg.what) {
        // TapjoyAdListener sends 1 when an ad fails, AdStatusListener 3. The other service gets
        // one try; a failed fallback waits for the next AdLoader round.
        case 1:
        case 3:
            if (GameActivity.AdType.FALLBACK == activity.adType) {
                break;
            }
            // Setting FALLBACK before the new request means a second failure of either code hits
            // the guard above and stops there.
            activity.adType = GameActivity.AdType.FALLBACK;
            if (3 == msg.what) {
                com.tapjoy.l.a(activity.getApplicationContext())
                    .a(activity.tapjoyListener);
            } else {
                activity.adView.loadAd(new AdRequest());
            }
            break;
        case 2:
            activity.showDisplayAd();
            activity.adView.setVisibility(View.GONE);
            if (null != activity.splashView) {
                // Removing the old view first keeps at most one such view in the parent.
                parent.removeView(activity.splashView);
            }
            activity.splashView = (View) msg.obj;
            // The view is 320 x 50 scaled by density, so at scaledDensity 1.5 it is 480 x 75 px.
            parent.addView(
                activity.splashView,
                new FrameLayout.LayoutParams(
                    (int) (320 * metrics.scaledDensity),
                    (int) (50 * metrics.scaledDensity)));
            break;
        case 4:
            activity.showDisplayAd();
            if (null != activity.splashView) {
                parent.removeView(activity.splashView);
            }
            activity.splashView = null;
            activity.adView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }
}
