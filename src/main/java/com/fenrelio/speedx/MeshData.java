package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.IntBuffer;

public class MeshData extends SortableItem {
	public long frameTime;
	public IntBuffer intBuffer;
	public GLVector positions;
	public GLVector texCoords;
	public MeshData() {
		// Room for 6 * 12 = 72 ints.
		intBuffer = GLUtil
				.createIntBuffer(6 * 12);
		positions = new GLVector();
		texCoords = new GLVector();
	}
}
