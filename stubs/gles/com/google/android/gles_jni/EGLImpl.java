/*
 * Stand-in for the platform's com.google.android.gles_jni.EGLImpl (the EGL 1.0 binding that
 * EGLContext.getEGL() hands out), for running under Robolectric on the JVM, where the platform
 * class's native methods do not exist. Test class path only. There is no GPU behind it: every
 * call succeeds, and displays, configs, surfaces and contexts are plain objects; a context's GL
 * (see EGLContextImpl) draws nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
	private static final EGLDisplay	DISPLAY	= new EGLDisplay ()
											{
											};

	private long					contexts;
	private EGLContext				currentContext	= EGL_NO_CONTEXT;
	private EGLSurface				currentSurface	= EGL_NO_SURFACE;

	public boolean eglChooseConfig (EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig)
	{
		// attribList is ignored and the one config always matches, while the platform's
		// eglChooseConfig returns only configs that meet the requested attributes.
		return eglGetConfigs (display, configs, configSize, numConfig);
	}

	public boolean eglGetConfigs (EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig)
	{
		if (configs != null && configSize > 0)
			configs[0] = new EGLConfig ()
			{
			};
		if (numConfig != null)
			numConfig[0] = 1;
		return true;
	}

	public boolean eglCopyBuffers (EGLDisplay display, EGLSurface surface, Object nativePixmap)
	{
		return true;
	}

	public synchronized EGLContext eglCreateContext (EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList)
	{
		return new EGLContextImpl (++contexts);
	}

	public EGLSurface eglCreatePbufferSurface (EGLDisplay display, EGLConfig config, int[] attribList)
	{
		return new EGLSurface ()
		{
		};
	}

	public EGLSurface eglCreatePixmapSurface (EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attribList)
	{
		return eglCreatePbufferSurface (display, config, attribList);
	}

	public EGLSurface eglCreateWindowSurface (EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList)
	{
		return eglCreatePbufferSurface (display, config, attribList);
	}

	public boolean eglDestroyContext (EGLDisplay display, EGLContext context)
	{
		return true;
	}

	public boolean eglDestroySurface (EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglGetConfigAttrib (EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		// Every attribute reads as 0, while the platform reports the config's real value, such as
		// its colour or depth size.
		value[0] = 0;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext ()
	{
		return currentContext;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay ()
	{
		return DISPLAY;
	}

	public synchronized EGLSurface eglGetCurrentSurface (int readdraw)
	{
		return currentSurface;
	}

	public EGLDisplay eglGetDisplay (Object nativeDisplay)
	{
		return DISPLAY;
	}

	public int eglGetError ()
	{
		return EGL_SUCCESS;
	}

	public boolean eglInitialize (EGLDisplay display, int[] majorMinor)
	{
		if (majorMinor != null && majorMinor.length >= 2)
		{
			majorMinor[0] = 1;
			majorMinor[1] = 0;
		}
		return true;
	}

	public synchronized boolean eglMakeCurrent (EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		currentSurface = draw;
		currentContext = context;
		return true;
	}

	public boolean eglQueryContext (EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		value[0] = 0;
		return true;
	}

	public String eglQueryString (EGLDisplay display, int name)
	{
		return "";
	}

	public boolean eglQuerySurface (EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		value[0] = 0;
		return true;
	}

	public boolean eglReleaseThread ()
	{
		return true;
	}

	public boolean eglSwapBuffers (EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglTerminate (EGLDisplay display)
	{
		return true;
	}

	public boolean eglWaitGL ()
	{
		return true;
	}

	public boolean eglWaitNative (int engine, Object bindTarget)
	{
		return true;
	}
}
