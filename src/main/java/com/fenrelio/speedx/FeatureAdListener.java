package com.fenrelio.speedx;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.e;
import com.tapjoy.o;

final class FeatureAdListener
     implements e
{

     FeatureAdListener(FullScreenAdManager manager, Activity activity)
     {
          adHost = manager;
          this.activity = activity;
     }

     /**
      * Logs the received ad, then passes it to ShowOfferTask through runOnUiThread so it runs on the
      * activity's UI thread.
      */
     public final void a(o ad)
     {
          Log.d("TJAD", "Received feature ad object " + ad);
          activity.runOnUiThread(new ShowOfferTask(this, ad));
     }

     final FullScreenAdManager adHost;
     final Activity activity;
}
