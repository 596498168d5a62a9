package com.fenrelio.speedx.mesh;

/**
 * Provides the vertices and indices of a mesh to a {@link Mesh}.
 * 
 * 
 */
public interface MeshSource {

  /**
   * Returns the vertices of this mesh data source.
   * 
   * @return The vertices.
   */
  float[] getVertices();

  /**
   * Returns the indices of this mesh data source.
   * 
   * @return The indices.
   */
  int[] getIndices();
}
