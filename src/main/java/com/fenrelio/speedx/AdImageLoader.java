/*
 * Background thread that fetches one ad image. It opens the URL in the ad's f field and decodes
 * the stream into a Bitmap without density scaling. It then puts the Bitmap into the
 * featured_image ImageView found under the given view and closes the stream. Any failure,
 * including one from decoding or the view lookup, is swallowed after closing whatever stream was
 * opened.
 */
package com.fenrelio.speedx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.tapjoy.o;

import java.io.InputStream;
import java.net.URL;

final class AdImageLoader extends Thread
{

     AdImageLoader(FullScreenAdManager manager, o ad, View view)
     {
          adHost = manager;
          this.ad = ad;
          this.view = view;
     }

     public final void run()
     {
          InputStream is = null;
          try
          {
               is = (new URL(ad.f)).openStream();
               // If the data is not an image, decodeStream returns null, and setImageBitmap(null)
               // leaves the ImageView empty.
               Bitmap bitmap = BitmapFactory.decodeStream(is, null, SpeedxRenderer.OPTIONS_NO_SCALE);
               ImageView iv = (ImageView)view.findViewById(R.id.featured_image);
               iv.setImageBitmap(bitmap);
               if(is == null)
                    return;
          }
          catch(Throwable t)
          {
               if(is != null)
                    try
                    {
                         is.close();
                         return;
                    }
                    catch(Exception exception1)
                    {
                         return;
                    }
               return;
          }
          try
          {
               is.close();
          }
          catch(Exception exception) { }
     }

     private o ad;
     private FullScreenAdManager adHost;
     private View view;
}
