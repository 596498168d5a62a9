/*
 * OpenGL ES helpers for 16.16 fixed-point conversion, clamped interpolation, textured-quad
 * drawing, texture and mipmap upload, direct native-order NIO buffer creation, and upload of such
 * buffers into vertex buffer objects. The buffer factories feed packVertices and the VBO creators.
 * drawQuad reuses a static fixed-point vertex buffer that createIntBuffer builds at class load.
 */
package com.fenrelio.glu;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class GLUtil {

	public static final int	ZERO	= 0x0000;
	/**
	 * ONE is 1.0 in 16.16 fixed point, that is 2^16.
	 */
	public static final int	ONE		= 0x10000;

	public static int toFixed (float x)
	{
		// Truncates toward zero: 1.5 gives 98304, and 0.1 gives 6553 (6553.6 cut down). Magnitudes
		// at or beyond 32768 saturate to the int range under Java's float-to-int narrowing.
		return (int) (ONE * x);
	}

	public static float fromFixed (int x)
	{
		return x / (float) ONE;
	}
	
	/**
	 * Clamps mu to 0..1 before blending. a 2, b 6, mu 0.25 gives 3, and mu 1.7 gives 6.
	 */
	public static float lerp (float a, float b, float mu) {

	  if (mu < 0) {
	    
	    return a;
	    
	  } else if (mu > 1) {
	    
	    return b;
	  }
	  
	  return a + ((b - a) * mu);
	}

  /**
   * Scratch storage for the four vertices of drawQuad, five fixed-point ints each (x, y, z, u, v).
   * Every call shares it.
   */
  private static int[] quadVertices = new int[20];
  private static IntBuffer quadBuffer = GLUtil.createIntBuffer(quadVertices.length);
	
	/**
	 * Uses the OES draw-texture extension, so gl must also implement GL11 and GL11Ext. crop holds
	 * the source rectangle in texels, and x, y, w, h are in window coordinates.
	 */
	public static void drawTexture (GL10 gl, int texture, int x, int y, int w, int h, int[] crop)
	{
		gl.glBindTexture (GL10.GL_TEXTURE_2D, texture);
		gl.glEnable (GL10.GL_TEXTURE_2D);
		((GL11) gl).glTexParameteriv (GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		((GL11Ext) gl).glDrawTexiOES (x, y, 0, w, h);
	}

  public static void drawQuad(GL10 gl, int texture, float x, float y, float width, float height) {

    int[] vertBuf = quadVertices;
    
    // Unit square drawn as a fan. Vertices (0,0), (0,1), (1,1) and (1,0) carry texture coordinates
    // (0,1), (0,0), (1,0) and (1,1), so the bitmap's first row lands at y = 1.
    vertBuf[0] = ZERO;
    vertBuf[1] = ZERO;
    vertBuf[2] = ZERO;
    vertBuf[3] = ZERO;
    vertBuf[4] = ONE;
    vertBuf[5] = ZERO;
    vertBuf[6] = ONE;
    vertBuf[7] = ZERO;
    vertBuf[8] = ZERO;
    vertBuf[9] = ZERO;
    vertBuf[10] = ONE;
    vertBuf[11] = ONE;
    vertBuf[12] = ZERO;
    vertBuf[13] = ONE;
    vertBuf[14] = ZERO;
    vertBuf[15] = ONE;
    vertBuf[16] = ZERO;
    vertBuf[17] = ZERO;
    vertBuf[18] = ONE;
    vertBuf[19] = ONE;

    quadBuffer.position(0);
    quadBuffer.put(vertBuf);

    gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
    gl.glEnable(GL10.GL_TEXTURE_2D);

    // draw the quad...
    gl.glPushMatrix();

    // Translate then scale turns the unit square into the rectangle from (x, y) to (x+width,
    // y+height). The push and pop keep this from leaking into the caller's matrix.
    gl.glTranslatef(x, y, 0);
    gl.glScalef(width, height, 1);

    quadBuffer.position(0);
    // The 20-byte stride is the five ints of one vertex, and the texcoord pointer starts at int 3
    // of the same buffer. The caller must have the vertex and texcoord client arrays enabled.
    gl.glVertexPointer(3, GL10.GL_FIXED, 20, quadBuffer);

    quadBuffer.position(3);
    gl.glTexCoordPointer(2, GL10.GL_FIXED, 20, quadBuffer);

    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    gl.glPopMatrix();

  }

	public static int genTexture (GL10 gl) {

	  int[] arr = new int[1];
	  
	  gl.glGenTextures(1, arr, 0);
	  
	  return arr[0];
	}
	
	/**
	 * Uploads the bitmap as level 0, then halves both sides per level, stopping after the first
	 * level where either side is 1. For example, an 8×2 bitmap yields levels 8×2 and 4×1. The
	 * passed bitmap and each scaled copy are recycled, so the caller must not use its bitmap
	 * afterwards.
	 */
	public static int loadTexture (GL10 gl, Bitmap bitmap) {

		int w = bitmap.getWidth ();
		int h = bitmap.getHeight ();
		int[] textureIds = new int[1];
		gl.glGenTextures (1, textureIds, 0);
		int textureId = textureIds[0];
		gl.glBindTexture (GL10.GL_TEXTURE_2D, textureId);
		int level = 0;
		while (w > 0 || h > 0) {
			GLUtils.texImage2D (GL10.GL_TEXTURE_2D, level, bitmap, 0);
			if (w == 1 || h == 1) {
				bitmap.recycle ();
				break;
			}
			level ++;
			Bitmap previous = bitmap;
			w = w / 2;
			h = h / 2;
			bitmap = Bitmap.createScaledBitmap (previous, w, h, true);
			previous.recycle ();
		}
		return textureId;
	}

	/**
	 * Takes a size in bytes, whereas createIntBuffer takes a count of ints.
	 */
	public static IntBuffer allocIntBufferBytes (int size)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect (size);
		vbb.order (ByteOrder.nativeOrder ());
		return vbb.asIntBuffer ();
	}

	public static IntBuffer createIntBuffer (int size)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect (size * 4);
		vbb.order (ByteOrder.nativeOrder ());
		return vbb.asIntBuffer ();
	}

	public static IntBuffer createIntBuffer (int size, ByteOrder order)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect (size * 4);
		vbb.order (order);
		return vbb.asIntBuffer ();
	}

	public static ShortBuffer toShortBuffer (short[] array)
	{
		ShortBuffer buffer = createShortBuffer (array.length);
		buffer.put (array);
		buffer.position (0);
		return buffer;
	}

	public static FloatBuffer createFloatBuffer (int size)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect (size * 4);
		vbb.order (ByteOrder.nativeOrder ());
		return vbb.asFloatBuffer ();
	}

	public static ShortBuffer createShortBuffer (int size)
	{
		ByteBuffer vbb = ByteBuffer.allocateDirect (size * 2);
		vbb.order (ByteOrder.nativeOrder ());
		return vbb.asShortBuffer ();
	}

	/**
	 * Sizes the buffer as the first element's size() in bytes times the count, so all elements
	 * must write the same number of ints. The buffer is returned with its position at the end;
	 * createIntVbo rewinds it.
	 */
	public static IntBuffer packVertices (List elements)
	{
		if (elements.isEmpty ())
			throw new IllegalArgumentException ("Empty elements list passed");

		int elements_count = elements.size ();
		BufferWritable first_element = (BufferWritable) elements.get (0);
		IntBuffer buffer = allocIntBufferBytes (
				elements_count * first_element.size ());

		Iterator iterator = elements.iterator ();
		while (iterator.hasNext ()) {
			BufferWritable bw = (BufferWritable) iterator.next ();
			bw.put (buffer);
		}

		return buffer;
	}

	public static int createIntVbo (GL11 gl, IntBuffer buffer)
	{
		int[] temp = new int[1];
		gl.glGenBuffers (1, temp, 0);
		int result = temp[0];

		gl.glBindBuffer (GL11.GL_ARRAY_BUFFER, result);
		// capacity counts ints, so times 4 gives bytes, and the whole buffer is uploaded.
		// Unbinding afterwards keeps later pointer calls reading client memory instead of offsets
		// into this VBO.
		int buffer_size = buffer.capacity () * 4;
		buffer.position (0);
		gl.glBufferData (GL11.GL_ARRAY_BUFFER, buffer_size, buffer,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer (GL11.GL_ARRAY_BUFFER, 0);

		return result;
	}

	public static int createShortVbo (GL11 gl, ShortBuffer buffer)
	{
		int[] temp = new int[1];
		gl.glGenBuffers (1, temp, 0);
		int result = temp[0];
		gl.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, result);

		int buffer_size = buffer.capacity () * 2;
		buffer.position (0);
		gl.glBufferData (GL11.GL_ELEMENT_ARRAY_BUFFER, buffer_size, buffer,
				GL11.GL_STATIC_DRAW);
		gl.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		return result;
	}
	
	/**
	 * A zero input yields infinity, and a negative input yields NaN.
	 */
	public static float inverseSqrt (float val) {

	  return (float) (1 / Math.sqrt(val));
	}
}
