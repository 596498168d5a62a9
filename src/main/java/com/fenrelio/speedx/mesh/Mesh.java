/*
 * Builds a renderable triangle mesh from a MeshSource's flat xyz vertex array and index triples.
 * Each vertex gets the average of the face normals around it, and the mesh also records the
 * centroid of its vertices. fromSource fills a NormalArray and a short index buffer. upload then
 * compiles the vertex array and, on GL11 contexts, copies the indices into a buffer object whose
 * id draw binds. Drawing on GL11 therefore needs upload to have run first, while GL10 contexts
 * draw straight from the client-side index buffer.
 */
package com.fenrelio.speedx.mesh;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.vbo.NormalArray;

import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Renderable mesh.
 * 
 */
public final class Mesh {

  /**
   * Creates a mesh from the vertices and indices in the specified provider.
   * 
   * @param vertexAndIndexProvider
   *          The vertex/index provider
   * @return The new renderable mesh.
   */
  public static Mesh fromSource(final MeshSource vertexAndIndexProvider) {
    final Mesh mesh = new Mesh();

    int[] indices = vertexAndIndexProvider.getIndices();
    final float[] vertices = vertexAndIndexProvider.getVertices();
    mesh.indexBuffer = GLUtil.createShortBuffer(indices.length);

    final GLVector e1 = new GLVector();
    final GLVector e2 = new GLVector();

    for (int i = 0; i < vertices.length / 3; ++i) {
      float nx = 0.0f;
      float ny = 0.0f;
      float nz = 0.0f;
      int n = 0;

      // Average the normals of all triangles that use this vertex.
      for (int j = 0; j < indices.length / 3; ++j) {
        final int ai = indices[j * 3 + 0];
        final int bi = indices[j * 3 + 1];
        final int ci = indices[j * 3 + 2];

        // For each vertex this scans every triangle, so the cost grows with vertex count times
        // triangle count.
        if (i == ai || i == bi || i == ci) {
          e1.x = vertices[bi * 3 + 0] - vertices[ai * 3 + 0];
          e1.y = vertices[bi * 3 + 1] - vertices[ai * 3 + 1];
          e1.z = vertices[bi * 3 + 2] - vertices[ai * 3 + 2];

          e2.x = vertices[ci * 3 + 0] - vertices[bi * 3 + 0];
          e2.y = vertices[ci * 3 + 1] - vertices[bi * 3 + 1];
          e2.z = vertices[ci * 3 + 2] - vertices[bi * 3 + 2];

          // Takes the unit normal of edges b-a and c-b and writes it back into e1. The sum is
          // divided by n but not renormalized, so faces with normals (0,0,1) and (0,1,0) give (0,
          // 0.5, 0.5).
          GLVector.normalizedCross(e1, e2, e1);
          nx += e1.x;
          ny += e1.y;
          nz += e1.z;

          ++n;
        }
      }

      mesh.center.x += vertices[i * 3 + 0];
      mesh.center.y += vertices[i * 3 + 1];
      mesh.center.z += vertices[i * 3 + 2];

      // If no triangle references vertex i, n stays 0 and these float divisions yield NaN.
      NormalArray.addNormal(mesh.vertexArray, vertices[i * 3 + 0], vertices[i * 3 + 1],
          vertices[i * 3 + 2], nx / n, ny / n, nz / n);
    }

    // Dividing the summed coordinates by the integer vertex count gives their centroid.
    mesh.center.x /= vertices.length / 3;
    mesh.center.y /= vertices.length / 3;
    mesh.center.z /= vertices.length / 3;

    for (int k = 0, c = indices.length; k < c; ++k) {
      // The narrowing cast keeps the low 16 bits of each index, read back as GL_UNSIGNED_SHORT in
      // draw.
      mesh.indexBuffer.put((short) indices[k]);
    }
    // Rewinds after the puts so later readers start at the first index.
    mesh.indexBuffer.position(0);

    return mesh;
  }

  private ShortBuffer indexBuffer;

  private NormalArray vertexArray = new NormalArray((byte) 0);

  /**
   * Stays zero until upload runs on a GL11 context.
   */
  private int indexBufferId;

  private GLVector center = new GLVector();

  public GLVector getCenter() {
    return center;
  }

  /**
   * Draws the mesh with the specified GL10 contexts.
   * 
   * @param gl
   *          The GL10 context.
   */
  public void draw(final GL10 gl) {
    vertexArray.draw(gl);

    if (gl instanceof GL11) {
      final GL11 gl11 = (GL11) gl;

      gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
      // With an element buffer bound, the last argument is a byte offset into it, and capacity
      // equals the source index count.
      gl11.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, 0);
      gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
      gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
    } else {
      gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT,
          indexBuffer);
    }
  }

  /**
   * Uploads mesh data to the GPU.
   * 
   * @param gl
   *          The GL context.
   */
  public void upload(final GL10 gl) {
    vertexArray.compile(gl);

    if (gl instanceof GL11) {
      indexBufferId = GLUtil.createShortVbo((GL11) gl, indexBuffer);
    }
  }
}
