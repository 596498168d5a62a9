/*
 * Counts app launches in the default shared preferences and, on launches that land on the
 * configured offer frequency, requests featured-offer data through a FeatureAdListener.
 * createAdView fills the featured_offer layout from that data, publishes the view and its URL
 * under this object's lock and then starts an image loader. isAdReady, takeAdView and openAdUrl
 * synchronize on the same instance to read those fields. The intended order is trackLaunch, then
 * createAdView, then isAdReady followed by takeAdView.
 */
package com.fenrelio.speedx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenrelio.speedx.gamedata.Upgrades;

public final class FullScreenAdManager {

    /**
     * 180000 ms is three minutes; isAdReady requires strictly more uptime than this since the last
     * trackLaunch.
     */
    private static final int MINIMUM_REFRESH_TIME_MILLIS = 180000;

    public static FullScreenAdManager getInstance() {
        return SharedAdHolder.instance;
    }

    /**
     * Uptime at the last trackLaunch. It starts at 0, so before any launch is tracked only total
     * uptime counts.
     */
    private long lastLaunchTime;

    /**
     * Current ad view to be shown.
     */
    View adView;

    /**
     * Current ad URL to be opened if the user clicks the view.
     */
    String adUrl;

    /**
     * Builds the full screen ad view for the given featured app.
     */
    void createAdView(Activity activity, com.tapjoy.o featuredApp) {
        Log.d("TJAD", "Creating full screen ad");
        View view = LayoutInflater.from(activity).inflate(R.layout.featured_offer, null);
        ((TextView) view.findViewById(R.id.featured_title)).setText(featuredApp.c);
        ((TextView) view.findViewById(R.id.featured_amount)).setText(String.valueOf(featuredApp.e));
        ((TextView) view.findViewById(R.id.featured_amount)).setBackgroundResource(R.drawable.featured_amount_bg);
        ((TextView) view.findViewById(R.id.featured_text)).setText(featuredApp.a);
        ((TextView) view.findViewById(R.id.featured_desc)).setText(featuredApp.d);
        // The view and the URL are written together under the lock, so a synchronized reader never
        // pairs a new view with an old URL.
        synchronized (this) {
            this.adView = view;
            this.adUrl = featuredApp.g;
        }
        // The loader starts only after the view is published, so isAdReady can report true before
        // it finishes.
        new AdImageLoader(this, featuredApp, view).start();
    }

    /**
     * Counts the launches and downloads featured app data every configured number of runs.
     *
     * @param activity
     */
    public final void trackLaunch(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value is the number of earlier launches and is read before being incremented.
        // On the first run it is 0.
        int runId = prefs.getInt("__run_id__", 0);
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("__run_id__", runId + 1);
        editor.commit();

        // The runId > 0 check skips the very first launch. With a frequency of 3, downloads happen
        // when runId is 3, 6, 9 and so on.
        if (runId > 0 && (runId % SharedInstances.fullscreenAds.getOfferFrequency() == 0)) {
            Log.d("TJAD", "Downloading featured app data");
            com.tapjoy.l.a(activity.getApplicationContext()).a(new FeatureAdListener(this, activity));
        }

        // Always update the launch time as a rate limit.
        this.lastLaunchTime = SystemClock.uptimeMillis();
    }

    public final synchronized boolean isAdReady() {
        // All three conditions must hold: an unlockable upgrade exists, a view is pending, and
        // more than three minutes of uptime have passed since trackLaunch.
        return Upgrades.hasUnlockable() && adView != null && SystemClock.uptimeMillis() - lastLaunchTime > MINIMUM_REFRESH_TIME_MILLIS;
    }

    /**
     * Hands the view out once. Later calls return null until createAdView stores a new one.
     */
    public final synchronized View takeAdView() {
        View temp = this.adView;
        this.adView = null;
        return temp;
    }

    public final synchronized void openAdUrl(Context context) {
        // takeAdView does not clear adUrl, so the URL of the last built ad stays usable after its
        // view has been taken.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl)));
    }
}
