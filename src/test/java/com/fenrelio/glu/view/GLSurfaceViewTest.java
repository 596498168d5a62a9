/*
 * Drives the library's GLSurfaceView through a surface's life and a pause and resume, logging each
 * renderer callback and queued event in order. record() takes the first calling thread as the GL
 * thread and tags calls from any other thread. The logged list therefore checks both order and
 * thread.
 */
package com.fenrelio.glu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest
{
	private final List<String>	calls		= new ArrayList<String>();
	/**
	 * Replaced with a one-count latch before onResume(), so the later wait ends on the first frame
	 * after resuming.
	 */
	private CountDownLatch		frameEnds	= new CountDownLatch(2);
	private Thread				glThread;

	private synchronized void record(String call)
	{
		if (glThread == null)
			glThread = Thread.currentThread();
		// A tagged entry never equals its plain name, so a callback on the wrong thread fails the
		// list comparison.
		calls.add(glThread == Thread.currentThread() ? call : call + " off the GL thread");
	}

	private synchronized List<String> calls()
	{
		// A copy taken under the lock, so the checks read a fixed list while the GL thread may
		// still be adding.
		return new ArrayList<String>(calls);
	}

	@Test
	public void pausingDropsTheContextAndResumingLoadsItAgain() throws Exception
	{
		GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
		view.setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl)
			{
				record("created");
			}

			public void setScreenSize(GL10 gl, int width, int height)
			{
				record("size " + width + "x" + height);
			}

			public void onDrawFrame(GL10 gl)
			{
				record("frame");
			}

			public void awaitFrameEnd()
			{
				record("end");
				frameEnds.countDown();
			}

			public void pause()
			{
				record("pause");
			}

			public void onResume()
			{
				record("resume");
			}
		});
		// The host plays the window manager: it hands the view its surface.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, 480, 320);
		assertTrue(frameEnds.await(20, TimeUnit.SECONDS));
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		view.onPause();
		final CountDownLatch queued = new CountDownLatch(1);
		// Queued while paused; the wait on queued shows the event still runs during the pause, and
		// the log shows it ran on the GL thread.
		view.queueEvent(new Runnable()
		{
			public void run()
			{
				record("event");
				queued.countDown();
			}
		});
		assertTrue(queued.await(20, TimeUnit.SECONDS));
		frameEnds = new CountDownLatch(1);
		view.onResume();
		assertTrue(frameEnds.await(20, TimeUnit.SECONDS));
		view.surfaceDestroyed(view.getHolder());

		List<String> calls = calls();
		// On the first start, resume already follows created and size, before any frame.
		assertEquals(Arrays.asList("created", "size 480x320", "resume", "frame", "end", "frame", "end"), calls.subList(0, 7));
		int pause = calls.indexOf("pause");
		// Frames may still end before the pause; none is drawn while paused, and the resumed
		// view makes a new context, so the renderer loads its textures again, then hears of the resume.
		assertEquals(Arrays.asList("pause", "event", "created", "size 480x320", "resume", "frame", "end"),
			calls.subList(pause, pause + 7));
	}
}
