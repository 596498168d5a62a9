/*
 * Runs a Renderer on its own thread against an EGL window surface. The UI-thread callbacks and
 * public methods only set GLThread fields under its monitor and call notifyAll. The thread's loop
 * wakes, takes one action per pass in a fixed priority (exit, one queued event, a pause or resume
 * change, dropping a lost surface, then a frame), and does the EGL and renderer work outside the
 * lock. onPause and surfaceDestroyed block until the thread answers. setRenderer must run before
 * any surface callback, because those callbacks lock on the thread.
 */
package com.fenrelio.glu.view;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView drawn with OpenGL ES 1.x on its own thread. The thread owns the EGL context and
 * window surface, runs queued events, and per frame calls the renderer's onDrawFrame, swaps, then
 * calls awaitFrameEnd. Pausing the view pauses the renderer and drops the context; the renderer's
 * onSurfaceCreated runs again once a new one is made.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int	RENDERMODE_WHEN_DIRTY	= 0;
	public static final int	RENDERMODE_CONTINUOUSLY	= 1;

	private GLThread		thread;

	public GLSurfaceView (Context context)
	{
		super (context);
		getHolder ().addCallback (this);
	}

	/** Starts the GL thread that draws with the given renderer. Call once. */
	public void setRenderer (Renderer renderer)
	{
		thread = new GLThread (renderer);
		thread.start ();
	}

	/** RENDERMODE_CONTINUOUSLY draws frame after frame; RENDERMODE_WHEN_DIRTY only on a size change. */
	public void setRenderMode (int mode)
	{
		synchronized (thread)
		{
			thread.renderMode = mode;
			// Setting renderRequested here means a switch to RENDERMODE_WHEN_DIRTY still draws one
			// more frame before stopping.
			thread.renderRequested = true;
			thread.notifyAll ();
		}
	}

	/** Runs the task on the GL thread, before the next frame. */
	public void queueEvent (Runnable r)
	{
		synchronized (thread)
		{
			// Events run in the order queued, one per loop pass, ahead of any frame.
			thread.events.add (r);
			thread.notifyAll ();
		}
	}

	/**
	 * Asks for a colour depth of 8 bits a channel (true) or 5-6-5 (false). Cheap enough to call every
	 * frame; it applies when the window surface is next made.
	 */
	public void setHighResolution (boolean high)
	{
		// Read by chooseConfig, which runs only when a context is made: at the first frame, or the
		// first frame after a pause.
		thread.highResolution = high;
	}

	/** Returns once the GL thread has taken the pause; it then runs the renderer's pause(). */
	public void onPause ()
	{
		synchronized (thread)
		{
			thread.pauseRequested = true;
			thread.notifyAll ();
			// The loop sets paused before it calls renderer.pause(), so this can return while
			// pause() is still running. exited also ends the wait if the thread has died.
			while (!thread.paused && !thread.exited)
			{
				try
				{
					thread.wait ();
				}
				catch (InterruptedException e)
				{
					// When interrupted, restores the interrupt flag and returns without waiting
					// further.
					Thread.currentThread ().interrupt ();
					return;
				}
			}
		}
	}

	public void onResume ()
	{
		synchronized (thread)
		{
			thread.pauseRequested = false;
			// Forces one frame after a resume, even in RENDERMODE_WHEN_DIRTY.
			thread.renderRequested = true;
			thread.notifyAll ();
		}
	}

	@Override
	public void surfaceCreated (SurfaceHolder holder)
	{
		synchronized (thread)
		{
			thread.hasSurface = true;
			thread.notifyAll ();
		}
	}

	@Override
	public void surfaceChanged (SurfaceHolder holder, int format, int w, int h)
	{
		synchronized (thread)
		{
			thread.width = w;
			thread.height = h;
			// sizeChanged makes the next frame call setScreenSize. No frame runs until both sizes
			// are positive.
			thread.sizeChanged = true;
			thread.renderRequested = true;
			thread.notifyAll ();
		}
	}

	/** Returns once the GL thread no longer draws into the surface. */
	@Override
	public void surfaceDestroyed (SurfaceHolder holder)
	{
		synchronized (thread)
		{
			thread.hasSurface = false;
			thread.notifyAll ();
			// surfaceInUse stays true from the first frame until releaseSurface. The loop calls
			// releaseSurface once it sees hasSurface false, or on a pause.
			while (thread.surfaceInUse && !thread.exited)
			{
				try
				{
					thread.wait ();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread ().interrupt ();
					return;
				}
			}
		}
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		if (thread != null)
		{
			synchronized (thread)
			{
				// The loop returns at its next pass, and the finally block in run releases EGL and
				// sets exited.
				thread.exitRequested = true;
				thread.notifyAll ();
			}
		}
		super.onDetachedFromWindow ();
	}

	/** The GL thread. Its fields are guarded by its own monitor. */
	private final class GLThread extends Thread
	{
		final ArrayList<Runnable>	events			= new ArrayList<Runnable> ();
		int							renderMode		= RENDERMODE_CONTINUOUSLY;
		boolean						renderRequested	= true;
		/**
		 * Volatile rather than guarded, because setHighResolution writes it without taking the
		 * lock.
		 */
		volatile boolean			highResolution;
		boolean						pauseRequested;
		boolean						hasSurface;
		boolean						surfaceInUse;
		boolean						sizeChanged;
		boolean						exitRequested;
		/**
		 * Set only in the finally block of run, so callers waiting on a dead thread stop waiting.
		 */
		boolean						exited;
		boolean						paused;
		/** The view starts resumed; the renderer hears of it before the next frame. */
		boolean						resumePending	= true;
		int							width;
		int							height;

		private final Renderer		renderer;
		private EGL10				egl;
		private EGLDisplay			display;
		private EGLConfig			config;
		private EGLContext			context;
		private EGLSurface			surface;
		private GL10				gl;

		GLThread (Renderer renderer)
		{
			super ("GLThread");
			this.renderer = renderer;
		}

		@Override
		public void run ()
		{
			try
			{
				loop ();
			}
			catch (InterruptedException e)
			{
				// Leaves the thread.
			}
			finally
			{
				releaseSurface ();
				releaseContext ();
				synchronized (this)
				{
					exited = true;
					notifyAll ();
				}
			}
		}

		private void loop () throws InterruptedException
		{
			egl = (EGL10) EGLContext.getEGL ();
			display = egl.eglGetDisplay (EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize (display, new int[2]);
			while (true)
			{
				Runnable event = null;
				boolean pauseNow = false;
				boolean resumeNow = false;
				boolean resized = false;
				int w = 0;
				int h = 0;
				synchronized (this)
				{
					while (true)
					{
						// Exit is checked first, then one queued event. Events therefore run even
						// while paused or before a context exists, and cannot count on a current
						// GL context.
						if (exitRequested)
							return;
						if (!events.isEmpty ())
						{
							event = events.remove (0);
							break;
						}
						if (pauseRequested != paused)
						{
							// Each pause or resume change is handled once, and notifyAll wakes
							// onPause, which waits for paused.
							paused = pauseRequested;
							pauseNow = paused;
							resumeNow = !paused;
							notifyAll ();
							break;
						}
						if (!hasSurface && surface != null)
						{
							// Releases the surface while holding the lock; the synchronized block
							// inside releaseSurface re-enters the same monitor.
							releaseSurface ();
							notifyAll ();
						}
						// No frame runs before surfaceChanged gives a positive size (width is 0 at
						// creation). In RENDERMODE_WHEN_DIRTY, only a pending request draws.
						if (!paused && hasSurface && width > 0 && height > 0
							&& (renderMode == RENDERMODE_CONTINUOUSLY || renderRequested))
						{
							renderRequested = false;
							resized = sizeChanged;
							sizeChanged = false;
							w = width;
							h = height;
							// Marked under the lock, so surfaceDestroyed, which waits on this
							// flag, cannot return while the frame is using the surface.
							surfaceInUse = true;
							break;
						}
						wait ();
					}
				}
				if (event != null)
				{
					event.run ();
				}
				else if (pauseNow)
				{
					// A pause drops both the surface and the context, so the next frame recreates
					// them and calls onSurfaceCreated.
					renderer.pause ();
					releaseSurface ();
					releaseContext ();
				}
				else if (resumeNow)
				{
					// Only sets a flag: onResume reaches the renderer at the next frame, after any
					// onSurfaceCreated.
					resumePending = true;
				}
				else
				{
					drawFrame (resized, w, h);
				}
			}
		}

		private void drawFrame (boolean resized, int w, int h)
		{
			boolean created = false;
			if (context == null)
			{
				config = chooseConfig ();
				context = egl.eglCreateContext (display, config, EGL10.EGL_NO_CONTEXT, null);
				gl = (GL10) context.getGL ();
				created = true;
			}
			if (surface == null)
			{
				surface = egl.eglCreateWindowSurface (display, config, getHolder (), null);
				egl.eglMakeCurrent (display, surface, surface, context);
				// A new surface forces setScreenSize, since the resized flag from the loop only
				// covers surfaceChanged.
				resized = true;
			}
			// Order per frame: onSurfaceCreated, setScreenSize, onResume, onDrawFrame, swap, then
			// awaitFrameEnd.
			if (created)
				renderer.onSurfaceCreated (gl);
			if (resized)
				renderer.setScreenSize (gl, w, h);
			if (resumePending)
			{
				resumePending = false;
				renderer.onResume ();
			}
			renderer.onDrawFrame (gl);
			egl.eglSwapBuffers (display, surface);
			renderer.awaitFrameEnd ();
		}

		private EGLConfig chooseConfig ()
		{
			int bits = highResolution ? 8 : 5;
			// Asks for 8-8-8 or 5-6-5 RGB with a 16-bit depth buffer and takes the first match. No
			// match throws, which ends the thread through the finally block in run.
			int[] spec = { EGL10.EGL_RED_SIZE, bits, EGL10.EGL_GREEN_SIZE, highResolution ? 8 : 6,
				EGL10.EGL_BLUE_SIZE, bits, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			if (!egl.eglChooseConfig (display, spec, configs, 1, count) || count[0] == 0)
				throw new RuntimeException ("No EGL config for " + bits + " bits");
			return configs[0];
		}

		private void releaseSurface ()
		{
			if (surface != null)
			{
				// The surface is made not current before it is destroyed.
				egl.eglMakeCurrent (display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface (display, surface);
				surface = null;
			}
			synchronized (this)
			{
				// Cleared and notified under the lock, so surfaceDestroyed can return.
				surfaceInUse = false;
				notifyAll ();
			}
		}

		private void releaseContext ()
		{
			if (context != null)
			{
				// Always called after releaseSurface in this class, so the context is no longer
				// current when it is destroyed.
				egl.eglDestroyContext (display, context);
				context = null;
				gl = null;
			}
		}
	}
}
