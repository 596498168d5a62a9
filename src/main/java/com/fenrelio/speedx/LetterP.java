/*
 * Supplies a fixed mesh through MeshSource: a flat outline of ten points extruded into a solid
 * with a front cap, a back cap and side walls. Indices are read in triples against the vertex
 * array, which holds three floats per vertex. getVertices and getIndices return the stored arrays
 * themselves on every call, so a caller that writes into them changes what every later call
 * returns.
 */
package com.fenrelio.speedx;

import com.fenrelio.speedx.mesh.MeshSource;

/**
 * Extruded flat outline. Ten outline points form the front cap at z = 0.12 (vertices 0–9), and the
 * same points repeat at z = -0.12 (10–19).
 */
final class LetterP implements MeshSource
{
  /**
   * 120 indices make 40 triangles: back cap 10, side walls 20, front cap 10. Every index must stay
   * below 40.
   */
  private int[] indices = {
      12, 18, 13, 18, 14, 13, 18, 17, 14, 17, 15, 14, 12, 19, 18, 16, 15, 17,
      12, 10, 19, 10, 16, 19, 10, 15, 16, 12, 11, 10, 21, 22, 20, 23, 24, 22,
      25, 26, 24, 27, 28, 26, 29, 30, 28, 31, 20, 30, 33, 34, 32, 35, 36, 34,
      37, 38, 36, 39, 32, 38, 21, 23, 22, 23, 25, 24, 25, 27, 26, 27, 29, 28,
      29, 31, 30, 31, 21, 20, 33, 35, 34, 35, 37, 36, 37, 39, 38, 39, 33, 32,
      2, 8, 3, 8, 4, 3, 8, 7, 4, 7, 5, 4, 2, 9, 8, 6, 5, 7,
      2, 0, 9, 0, 6, 9, 0, 5, 6, 1, 0, 2
    };
  
  /**
   * Vertices 20–39 repeat each outline point as a back/front pair for the side walls. That gives
   * 40 vertices, 120 floats.
   */
  private float[] vertices = {
      0.149209f, -0.000895f, 0.12f, 0.149209f, -0.123247f, 0.12f, 0.026858f, -0.123247f, 0.12f, 0.026858f, 0.487914f, 0.12f, 0.515667f, 0.487914f, 0.12f, 0.515667f, -0.000895f, 0.12f, 0.393614f, 0.121158f, 0.12f, 0.393614f, 0.365563f, 0.12f, 0.149209f, 0.365563f, 0.12f, 0.149209f, 0.121158f, 0.12f, 0.149209f, -0.000895f, -0.12f, 0.149209f, -0.123247f, -0.12f, 0.026858f, -0.123247f, -0.12f, 0.026858f, 0.487914f, -0.12f, 0.515667f, 0.487914f, -0.12f, 0.515667f, -0.000895f, -0.12f, 0.393614f, 0.121158f, -0.12f, 0.393614f, 0.365563f, -0.12f, 0.149209f, 0.365563f, -0.12f, 0.149209f, 0.121158f, -0.12f, 0.149209f, -0.000895f, -0.12f, 0.149209f, -0.000895f, 0.12f, 0.149209f, -0.123247f, -0.12f, 0.149209f, -0.123247f, 0.12f, 0.026858f, -0.123247f, -0.12f, 0.026858f, -0.123247f, 0.12f, 0.026858f, 0.487914f, -0.12f, 0.026858f, 0.487914f, 0.12f, 0.515667f, 0.487914f, -0.12f, 0.515667f, 0.487914f, 0.12f, 0.515667f, -0.000895f, -0.12f, 0.515667f, -0.000895f, 0.12f, 0.393614f, 0.121158f, -0.12f, 0.393614f, 0.121158f, 0.12f, 0.393614f, 0.365563f, -0.12f, 0.393614f, 0.365563f, 0.12f, 0.149209f, 0.365563f, -0.12f, 0.149209f, 0.365563f, 0.12f, 0.149209f, 0.121158f, -0.12f, 0.149209f, 0.121158f, 0.12f
    };

  @Override
  public final float[] getVertices()
  {
    // The field itself is returned, not a copy.
    return vertices;
  }

  /**
   * Side-wall example: triangle 21, 22, 20 joins outline point 0 at the front (21) and the back
   * (20) with point 1 at the back (22), which gives one half of the wall between those two points.
   */
  @Override
  public final int[] getIndices()
  {
    return indices;
  }
  
}
