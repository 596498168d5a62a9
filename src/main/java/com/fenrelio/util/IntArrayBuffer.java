/*
 * Pairs a plain int array for filling with a direct IntBuffer for GL. flush copies the first cnt
 * ints across and rewinds the buffer.
 */
package com.fenrelio.util;

import com.fenrelio.glu.GLUtil;

import java.nio.IntBuffer;

public final class IntArrayBuffer {

	public IntBuffer	buffer;
	public int[]		array;

	public IntArrayBuffer (int size)
	{
		buffer = GLUtil.createIntBuffer (size);
		array = new int[size];
	}

	public final void flush (int cnt)
	{
		buffer.position (0);
		buffer.put (array, 0, cnt);
		buffer.position (0);
	}
}
