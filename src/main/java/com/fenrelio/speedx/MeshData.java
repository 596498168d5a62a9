/*
 * Holds one sortable mesh: a start time, an integer vertex buffer of 72 entries, and offset and
 * direction vectors.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.IntBuffer;

public class MeshData extends SortableItem {
	public long startTime;
	public IntBuffer vertices;
	public GLVector offset;
	public GLVector direction;
	public MeshData() {
		vertices = GLUtil
				.createIntBuffer(6 * 12);
		offset = new GLVector();
		direction = new GLVector();
	}
}
