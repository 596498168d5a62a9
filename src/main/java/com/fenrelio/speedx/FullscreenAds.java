/*
 * Holds one full-screen image ad, reached through a shared instance. load starts a background
 * loader and stamps the start time. uploadTexture copies the bitmap into a GL texture, and drawAd
 * draws that texture centred on screen. Once the interval has passed, tryExpire marks the ad as
 * shown in preferences and frees the bitmap, after which uploadTexture does nothing.
 */
package com.fenrelio.speedx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.fenrelio.glu.GLUtil;

import javax.microedition.khronos.opengles.GL10;

public final class FullscreenAds
{
	/**
	 * Five minutes (300000 ms), measured by tryExpire from the time stamped in load().
	 */
	int intervalMs = 5 * 60 * 1000;
	int displayMs = 4 * 1000;
	int bannerFillRate = 33;
	int offerFrequency = 8;

	AdLoaderThread loader;
	SharedPreferences prefs;
	String prefKey;
	String url;
	Bitmap image;
	private int textureId;
	int width;
	int height;
	int[] crop;

	private long lastShownTime;
	boolean shown;

	public static FullscreenAds getInstance()
	{
		return SharedInstances.fullscreenAds;
	}

	public synchronized void openUrl(Context context)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public synchronized void load(Context context)
	{
		prefs = context.getSharedPreferences("fullscreen-ads", Context.MODE_PRIVATE);
		loader = new AdLoaderThread(this, context);
		loader.start();
		lastShownTime = SystemClock.uptimeMillis();
	}

	public void releaseBitmap()
	{
		if (image != null)
		{
			image.recycle();
			image = null;
		}
	}

	public synchronized void cancelLoad()
	{
		if (loader != null)
		{
			loader.cancel();
			loader = null;
		}
	}

	public boolean tryExpire()
	{
		// For example, if the ad was loaded at uptime 10000 ms, the first call after uptime 310000
		// ms expires it. Any later call returns false because shown is then true.
		boolean expired = !shown && image != null && (SystemClock.uptimeMillis() - lastShownTime) > intervalMs;
		if (expired)
		{
			shown = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(prefKey, true);
			editor.commit();

			if (image != null)
			{
				image.recycle();
				image = null;
			}
		}
		return expired;
	}

	public void uploadTexture(GL10 gl)
	{
		if (!shown && image != null)
		{
			// A new texture id is generated on every call made while the image is still held.
			textureId = GLUtil.genTexture(gl);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
	}

	public int getOfferFrequency()
	{
		return offerFrequency;
	}

	public void drawAd(GL10 gl, int w, int h)
	{
		int border = 80;
		// Fits the ad inside the screen minus an 80-pixel margin while keeping its aspect ratio.
		// For example, a 400x300 ad on an 800x480 screen scales by min(720/400, 400/300) = 1.333
		// and draws at 533x400, offset to (133, 40).
		float fitWidth = 1.0f * (w - border) / width;
		float fitHeight = 1.0f * (h - border) / height;
		float fitScale = Math.min(fitWidth, fitHeight);
		int drawWidth = (int) (fitScale * width);
		int drawHeight = (int) (fitScale * height);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLUtil.drawTexture(gl, textureId, (w - drawWidth) / 2, (h - drawHeight) / 2, drawWidth, drawHeight, crop);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
