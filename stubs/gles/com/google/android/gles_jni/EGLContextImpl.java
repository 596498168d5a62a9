/*
 * Stand-in for the platform's com.google.android.gles_jni.EGLContextImpl (an EGL context and its
 * GL object), for running under Robolectric on the JVM, where the platform GL binding's native
 * methods do not exist. Test class path only. getGL() returns a GL10/GL11/GL11Ext that draws
 * nothing: glGenTextures and glGenBuffers hand out increasing names, glGetString returns "", and
 * every other call does nothing and returns 0, false or null.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EGLContextImpl extends EGLContext
{
	private static final AtomicInteger	NAMES	= new AtomicInteger ();

	long								mEGLContext;
	private GL							gl;

	public EGLContextImpl (long ctx)
	{
		mEGLContext = ctx;
	}

	@Override
	public synchronized GL getGL ()
	{
		if (gl == null)
			gl = (GL) Proxy.newProxyInstance (GL.class.getClassLoader (), new Class<?>[] { GL10.class,
				GL11.class, GL11Ext.class }, new InvocationHandler ()
			{
				@Override
				public Object invoke (Object proxy, Method method, Object[] args)
				{
					String name = method.getName ();
					if (name.equals ("glGenTextures") || name.equals ("glGenBuffers"))
					{
						// Names come from one static counter shared by every context and are never
						// reused, whereas a real GL driver hands out names per context or share
						// group and may reuse deleted ones.
						int n = (Integer) args[0];
						for (int i = 0; i < n; i++)
						{
							if (args[1] instanceof IntBuffer)
								((IntBuffer) args[1]).put (((IntBuffer) args[1]).position () + i, NAMES.incrementAndGet ());
							else
								((int[]) args[1])[(Integer) args[2] + i] = NAMES.incrementAndGet ();
						}
						return null;
					}
					if (name.equals ("glGetString"))
						return "";
					if (name.equals ("toString"))
						return "GL stand-in";
					Class<?> type = method.getReturnType ();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					if (type == float.class)
						return 0f;
					return null;
				}
			});
		return gl;
	}
}
