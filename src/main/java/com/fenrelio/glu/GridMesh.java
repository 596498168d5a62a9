/*
 * A textured grid of rows × columns vertices in the z = 0 plane, drawn as indexed triangles from
 * either client-side direct buffers or vertex buffer objects. The constructor fixes the index
 * list, and callers fill positions and texture coordinates with setVertex. buildVbos then copies
 * the arrays into the direct buffers and, on the first call with a GL11, uploads them into VBOs.
 * draw chooses its path by whether vertexVbo is still 0.
 */
package com.fenrelio.glu;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GridMesh {

	/**
	 * Fixed at 2 by 2, so the grid is a single cell with four vertices and six indices.
	 */
	private int						rows = 2, columns = 2;
	private int						indexCount;
	private float[]					vertices;
	private float[]					texCoords;
	private FloatBuffer				vertexBuffer;
	private FloatBuffer				texCoordBuffer;
	private ShortBuffer				indexBuffer;

	/**
	 * 0 means no VBO exists yet; buildVbos sets all three together.
	 */
	private int						vertexVbo, indexVbo, texCoordVbo;

	public GridMesh ()
	{
		vertices = new float[rows * columns * 3];
		vertexBuffer = GLUtil.createFloatBuffer (vertices.length);
		texCoords = new float[rows * columns * 2];
		texCoordBuffer = GLUtil.createFloatBuffer (texCoords.length);

		int width = columns - 1;
		int height = rows - 1;

		indexCount = width * height * 3 * 2;
		short[] indices = new short[indexCount];

		int offset = 0;
		for (int row = 0; row < height; row++) {

			for (int col = 0; col < width; col++) {

				// Cell (row, col) becomes triangles a, a+1, a+columns and a+1, a+columns,
				// a+columns+1, where a = columns·row + col. For the single cell this gives 0,1,2
				// and 1,2,3.
				short idx1 = (short) (columns * row + col + 1);
				short idx2 = (short) ((row + 1) * columns + col);

				indices[offset ++] = (short) (columns * row + col);
				indices[offset ++] = idx1;
				indices[offset ++] = idx2;

				indices[offset ++] = idx1;
				indices[offset ++] = idx2;
				indices[offset ++] = (short) ((row + 1) * columns + col + 1);
			}
		}

		indexBuffer = GLUtil.toShortBuffer (indices);

		vertexVbo = 0;
	}

	public final void setVertex (int x, int y, float pos_x, float pos_y, float uv_x, float uv_y)
	{
		if (x < 0 || x >= columns)
			throw new IllegalArgumentException ("i");
		if (y < 0 || y >= rows)
			throw new IllegalArgumentException ("j");
		// Vertices are stored row-major: (x, y) is slot columns·y + x, using three floats in
		// vertices and two in texCoords.
		int idx = columns * y + x;
		vertices[idx * 3 + 0] = pos_x;
		vertices[idx * 3 + 1] = pos_y;
		vertices[idx * 3 + 2] = 0.0f;

		texCoords[idx * 2 + 0] = uv_x;
		texCoords[idx * 2 + 1] = uv_y;
	}

	public final void draw (GL10 gl)
	{
		// Client-array path. vertexBuffer and texCoordBuffer hold data only after buildVbos has
		// run, so buildVbos must be called even without GL11. The caller must enable the vertex
		// and texcoord client arrays.
		if (vertexVbo == 0) {
			gl.glVertexPointer (3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glDrawElements (GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		} else {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, vertexVbo);
			gl11.glVertexPointer (3, GL11.GL_FLOAT, 0, 0);
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, texCoordVbo);
			gl11.glTexCoordPointer (2, GL11.GL_FLOAT, 0, 0);
			gl11.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
			gl11.glDrawElements (GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0);
			// Unbinding lets later client-array draws treat their pointers as memory, not as
			// buffer offsets.
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	public final void buildVbos (GL10 gl)
	{
		// Copies from position 0 and rewinds, so repeated calls refresh the client buffers. Once
		// the VBOs exist, later calls do not upload again, and draw reads only the VBOs.
		vertexBuffer.put (vertices);
		vertexBuffer.position (0);
		texCoordBuffer.put (texCoords);
		texCoordBuffer.position (0);

		if (vertexVbo == 0 && gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			int[] temp = new int[1];
			gl11.glGenBuffers (1, temp, 0);
			vertexVbo = temp[0];
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, vertexVbo);
			gl11.glBufferData (GL11.GL_ARRAY_BUFFER, vertexBuffer.capacity () * 4, vertexBuffer,
					GL11.GL_STATIC_DRAW);
			gl11.glGenBuffers (1, temp, 0);
			texCoordVbo = temp[0];
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, texCoordVbo);
			gl11.glBufferData (GL11.GL_ARRAY_BUFFER, texCoordBuffer.capacity () * 4, texCoordBuffer,
					GL11.GL_STATIC_DRAW);
			gl11.glBindBuffer (GL11.GL_ARRAY_BUFFER, 0);
			gl11.glGenBuffers (1, temp, 0);
			indexVbo = temp[0];
			gl11.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
			gl11.glBufferData (GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity () * 2, indexBuffer,
					GL11.GL_STATIC_DRAW);
			gl11.glBindBuffer (GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}
}
