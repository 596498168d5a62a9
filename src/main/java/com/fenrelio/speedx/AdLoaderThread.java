/*
 * Background thread that fetches a JSON ad descriptor over HTTP and copies its id, link, timing
 * and fill settings into the shared FullscreenAds object. Unless that ad id is already marked
 * shown in preferences, it gets the ad image either from a private cache file or by downloading
 * it, caching it and decoding it. The current connection and stream live in fields that are only
 * swapped while holding the FullscreenAds monitor. cancel() can therefore interrupt and close
 * whichever request is in flight from another thread, and each open checks isInterrupted under
 * that lock and throws to abort. Every failure is printed and swallowed, and the finally block
 * clears ads.loader under the same lock.
 */
package com.fenrelio.speedx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AdLoaderThread extends Thread
{
	public AdLoaderThread( FullscreenAds ads, Context context )
	{
		this.ads = ads;
		this.context = context;
	}


	@Override
	public final void run()
	{
		try
		{
			Log.d( "Speedx::AD", "Worker started" );
			final URL adUrl = new URL( "http://ads.example/ads/speedx/fullscreen.json" );
			final InputStream stream = openStream( adUrl );
			// Storing the stream under the lock cancel() uses means one of two things happens:
			// cancel sees this stream and closes it, or this thread sees the interrupt flag and
			// aborts before storing it.
			synchronized( ads )
			{
				if ( isInterrupted() )
				{
					// The exception unwinds to the catch-all below, so the finally block still
					// clears ads.loader.
					throw new RuntimeException( "break" );
				}
				this.stream = stream;
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader( this.stream, "US-ASCII" ), 4096 );
			String line;
			final StringBuilder data = new StringBuilder();
			while( (line = reader.readLine()) != null )
			{
				data.append(line).append( "\n" );
			}

			// parse json
			closeConnection();
			// The descriptor must carry "id" and "href", because getString throws otherwise and
			// ends the run with those fields unset. Missing "after" and "duration" default to
			// 300000 ms and 4000 ms.
			final JSONObject descriptor = new JSONObject( data.toString() );
			ads.prefKey = descriptor.getString("id");
			ads.url = descriptor.getString("href");
			ads.intervalMs = descriptor.has( "after" ) ? descriptor.getInt( "after" ) : 300000;
			ads.displayMs = descriptor.has( "duration" ) ? descriptor.getInt( "duration" ) : 4000;
			// The shown flag is stored in preferences under the ad's own id, so a descriptor with
			// a new id starts out as not shown.
			ads.shown = ads.prefs.getBoolean( ads.prefKey, false );
			ads.bannerFillRate = descriptor.has( "tapjoyBannerFill" ) ? descriptor.getInt( "tapjoyBannerFill" ) : 33;
			ads.offerFrequency = descriptor.has( "tapjoyFullscreenOfferFreq" ) ? descriptor.getInt( "tapjoyFullscreenOfferFreq" ) : 8;
			Log.d( "Speedx::AD", "Current ad: " + ads.prefKey );
			Log.d( "Speedx::AD", "  display after: " + ads.intervalMs );
			Log.d( "Speedx::AD", "  duration: " + ads.displayMs );
			Log.d( "Speedx::AD", "  target href: " + ads.url );
			Log.d( "Speedx::AD", "  display status: " + ads.shown );
			Log.d( "Speedx::AD", "Ads config:" );
			Log.d( "Speedx::AD", "  tapjoy banner fill rate: " + ads.bannerFillRate + "%" );
			Log.d( "Speedx::AD", "  tapjoy offers frequency: " + ads.offerFrequency );
			// check cache
			if ( !ads.shown )
			{
				// "cached.ad" is both a preference key holding the id of the ad whose image is on
				// disk and the name of the private file. The file is reused only when that id
				// equals the current ad id.
				final String cachedId = ads.prefs.getString( "cached.ad", null );
				InputStream iStream = null;
				Log.d( "Speedx::AD", "Ad cache key: " + cachedId );
				if ( ads.prefKey.equals( cachedId ) )
				{
					try
					{
						Log.d( "Speedx::AD", "Opening cache storage");
						iStream = context.openFileInput( "cached.ad" );
					}
					catch ( IOException e )
					{
						// gracefully continue to remote downloading
					}
				}
				// iStream is non-null only when the ids matched and the file opened; an
				// IOException above leaves it null so the download path runs.
				if ( iStream != null )
				{
					try
					{
						Log.d( "Speedx::AD", "Retrieving ad image from local cache");
						ads.image = BitmapFactory.decodeStream( iStream, null, SpeedxRenderer.OPTIONS_DENSITY );
						if ( ads.image == null )
						{
							Log.d( "Speedx::AD", "Unable to decode ad from cache - deleting cache key");
							// A cache file that fails to decode loses its key, and because
							// ads.image stays null the download branch below runs in this same
							// pass.
							final SharedPreferences.Editor edit = ads.prefs.edit();
							edit.remove( "cached.ad" );
							edit.commit();
						}
						else
						{
							Log.d( "Speedx::AD", "Ad retrieved from cache");
							// no need to write prefs because are already set
						}
					}
					finally
					{
						iStream.close();
					}
				}
				if ( ads.image == null )
				{
					// download img if no cache found
					final URL url = new URL(descriptor.getString("src"));
					Log.d( "Speedx::AD", "Downloading ad image from url " + url );
					// The download connection follows the same publish-under-lock and
					// interrupt-check pattern as the descriptor request.
					final InputStream is = openStream( url ); // starts connection
					synchronized( ads )
					{
						if ( isInterrupted() )
						{
							throw new RuntimeException( "break" );
						}
						this.stream = is;
					}
					// The buffer starts at 128 KiB and grows as needed while 32 KiB chunks are
					// read until end of stream.
					final ByteArrayOutputStream downloaded = new ByteArrayOutputStream( 128 * 1024 );
					int count;
					byte[] chunk = new byte[32768]; // 32K buffer
					while ( ( count = this.stream.read( chunk ) ) != -1 )
					{
						downloaded.write( chunk, 0, count );
					}
					closeConnection();
					// store image in cache
					Log.d( "Speedx::AD", "Ad downloaded - storing to local cache");
					final byte[] imageData = downloaded.toByteArray();
					// MODE_PRIVATE replaces any earlier cached image before the key is pointed at
					// the new id.
					final OutputStream os = context.openFileOutput( "cached.ad", Context.MODE_PRIVATE );
					try
					{
						os.write( imageData );
						os.flush();
					}
					finally
					{
						os.close();
					}
					// store in prefs
					Log.d( "Speedx::AD", "Marking local cache key");
					// The cache key is written before decoding. If decoding fails, the same editor
					// removes it again and the run returns without setting the size or crop.
					final SharedPreferences.Editor edit = ads.prefs.edit();
					edit.putString( "cached.ad", ads.prefKey );
					edit.commit();
					// decode
					ads.image = BitmapFactory.decodeByteArray( imageData, 0, imageData.length, SpeedxRenderer.OPTIONS_DENSITY );
					if ( ads.image == null )
					{
						Log.d( "Speedx::AD", "Unable to decode downloaded ad - deleting cache key");
						edit.remove( "cached.ad" );
						edit.commit();
						return;
					}
					Log.d( "Speedx::AD", "Ad image downloaded, stored to cache and decoded");
				}
				// Reached with a decoded image from either the cache or the download.
				ads.width = ads.image.getWidth();
				ads.height = ads.image.getHeight();
				Log.d( "Speedx::AD", "Ad image size [" + ads.width + "x" + ads.height + "]" );
				// The crop starts at the bottom row with a negative height, addressing the whole
				// image flipped vertically; for example, a 320x480 image gives {0, 480, 320,
				// -480}.
				ads.crop = new int[]{ 0, ads.height, ads.width, -ads.height };
			}
		}
		catch( Throwable t )
		{
			// Any error, including the abort exception, is only printed; fields already assigned
			// from the descriptor stay set.
			t.printStackTrace();
		}
		finally
		{
			synchronized( ads )
			{
				ads.loader = null;
			}
		}
	}


	/**
	 * Interrupting and closing under one lock keeps this atomic with respect to the checks in run
	 * and openStream. A request already stored gets disconnected, and a later one sees the flag
	 * and aborts.
	 */
	public final void cancel()
	{
		synchronized( ads )
		{
			interrupt();
			closeConnection();
		}
	}


	/**
	 * Disconnects and closes while ignoring any error, and always nulls both fields, so a second
	 * call after cancel does nothing. Java monitors are reentrant, so calling this while cancel
	 * holds the lock is allowed.
	 */
	private void closeConnection()
	{
		synchronized( ads )
		{
			try
			{
				if ( connection != null )
				{
					connection.disconnect();
				}

				if ( this.stream != null )
				{
					try
					{
						stream.close();
					}
					catch ( IOException e )
					{
						// well, ugly
					}
				}
			}
			catch( Throwable t )
			{
				// we don not care about exceptions at this stage
			}
			finally
			{
				stream = null;
				connection = null;
			}
		}
	}


	/**
	 * The connection is stored before the blocking getInputStream, so cancel can disconnect it
	 * while it is still connecting. Timeouts are 10 s to connect and 5 s per read.
	 */
	private InputStream openStream( URL url ) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		synchronized( ads )
		{
			if ( isInterrupted() )
			{
				throw new RuntimeException( "break" );
			}
			this.connection = connection;
		}
		connection.setConnectTimeout( 10000 );
		connection.setReadTimeout( 5000 );
		return connection.getInputStream();
	}

	/**
	 * connection and stream are only assigned while holding the ads monitor.
	 */
	private FullscreenAds ads;
	private Context context;
	private HttpURLConnection connection;
	private InputStream stream;
}
