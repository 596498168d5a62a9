/*
 * Part of the Android host of the start (stubs/host), used by it and by the tests: it plays the
 * window manager and the device under Robolectric. It hands the GL view its surface, as Android's
 * window manager would (Robolectric's SurfaceView never calls SurfaceHolder.Callback by itself),
 * gives the music player a track to play, and runs the main looper while the GL thread draws.
 */
package com.fenrelio.speedx;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

final class HostWindow
{
	/** Screen size of the start and the tests: landscape. */
	static final int WIDTH = 800;
	static final int HEIGHT = 480;

	/** One step of the main looper: about one frame. */
	static final long STEP_MS = 16;

	private HostWindow()
	{
	}

	/**
	 * The device has an accelerometer and plays music; GameActivity goes through onCreate, onStart and
	 * onResume, and its GL view gets its surface.
	 */
	static ActivityController<GameActivity> startGame()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		setUpMedia();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		attachSurface(controller.get().glView, WIDTH, HEIGHT);
		return controller;
	}

	/** Every sound file the game opens with MediaPlayer plays for an hour. */
	static void setUpMedia()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	/** The window manager gives the view its surface: created, then sized. */
	static void attachSurface(SurfaceView view, int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		// Each callback gets surfaceCreated and then surfaceChanged at once, with a fixed RGB_565
		// format. Android's window manager also sends surfaceDestroyed when the surface goes away,
		// and nothing here ever does.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, android.graphics.PixelFormat.RGB_565, width, height);
		}
	}

	/**
	 * Runs the main looper for one step of game time, then gives the GL thread about as long in real
	 * time to draw.
	 */
	static void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		try
		{
			Thread.sleep(STEP_MS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Runs steps until the condition holds, for at most timeoutMillis of game time. */
	static void runUntil(BooleanSupplier condition, long timeoutMillis)
	{
		for (long t = 0; !condition.getAsBoolean(); t += STEP_MS)
		{
			if (t > timeoutMillis)
				throw new AssertionError("timed out");
			step();
		}
	}
}
