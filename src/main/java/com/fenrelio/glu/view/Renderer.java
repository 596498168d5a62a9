package com.fenrelio.glu.view;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drawing side of a {@link GLSurfaceView}. Every method runs on the view's GL thread.
 */
public interface Renderer {
	/** The GL context was (re)created: textures and buffers must be loaded again. */
	void onSurfaceCreated (GL10 gl);

	/** The surface has a new size. */
	void setScreenSize (GL10 gl, int width, int height);

	/** Draws one frame. */
	void onDrawFrame (GL10 gl);

	/** Called after each frame has been drawn and swapped. */
	void awaitFrameEnd ();

	/** The view is being paused. */
	void pause ();

	/** The view was resumed. */
	void onResume ();
}
