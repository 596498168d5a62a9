/*
 * Checks TunnelMesh's morph between shape 0, a closed ring, and shape 1, a flat strip, on each of
 * the 41 frames of vertex data. Vertex data is read as 16.16 fixed-point x, y, z triples, 13
 * vertices to a frame. Shapes are compared by distances only, so the checks hold wherever the mesh
 * places or turns each frame.
 */
package com.fenrelio.speedx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelMeshTest
{
	private static final int	FRAMES	= 41;
	/**
	 * Thirteen vertices per frame: twelve slices of 30 degrees, with slice 12 back on slice 0, so
	 * CHORD, 2 sin(15°), is about 0.518 on the unit ring.
	 */
	private static final int	RING	= 13;
	/** Chord between two neighbouring slices of the unit ring, and so the strip's step. */
	private static final float	CHORD	= (float) (2 * Math.sin(Math.PI / 12));
	/**
	 * Tolerance for the rounding of fixed-point coordinates.
	 */
	private static final float	EPS		= 1e-3f;

	@Test
	public void morphTurnsTheRingIntoTheFlatStripAndBack()
	{
		// Shape 0 (ring) morphing to shape 1 (strip), as the renderer drives it between zones.
		TunnelMesh tunnel = new TunnelMesh(new Random(7), false);
		tunnel.build(0, 1);
		// A copy, so later morphs cannot change the reference taken here.
		int[] ring = tunnel.getVertexData().clone();

		tunnel.morph(0);
		for (int frame = 0; frame < FRAMES; frame++)
			assertRing(tunnel.getVertexData(), frame);
		assertArrayEquals(ring, tunnel.getVertexData());

		// 256 is the full factor, at which the mesh reaches the target shape.
		tunnel.morph(256);
		for (int frame = 0; frame < FRAMES; frame++)
		{
			assertStrip(tunnel.getVertexData(), frame);
			// The strip runs through the ring's half-turn vertex.
			assertEquals(0f, distance(ring, frame, 6, tunnel.getVertexData(), frame, 6), EPS);
		}

		// Shape 1 holds the strip and morphs towards the ring with the mirrored factor.
		tunnel.build(1, 0);
		tunnel.morph(0);
		for (int frame = 0; frame < FRAMES; frame++)
			assertStrip(tunnel.getVertexData(), frame);
		tunnel.morph(256);
		for (int frame = 0; frame < FRAMES; frame++)
			assertRing(tunnel.getVertexData(), frame);
	}

	/** Closed (last vertex on the first), diameter 2, every chord the same. */
	private static void assertRing(int[] v, int frame)
	{
		assertEquals(0f, distance(v, frame, 0, v, frame, 12), EPS);
		assertEquals(2f, distance(v, frame, 0, v, frame, 6), EPS);
		assertEquals(2f, distance(v, frame, 3, v, frame, 9), EPS);
		for (int s = 0; s < 12; s++)
			assertEquals(CHORD, distance(v, frame, s, v, frame, s + 1), EPS);
	}

	/** Straight: twelve equal steps whose ends lie twelve steps apart. */
	private static void assertStrip(int[] v, int frame)
	{
		// Twelve steps of CHORD span 12 * CHORD end to end only if all the vertices lie in order
		// on one line.
		assertEquals(12 * CHORD, distance(v, frame, 0, v, frame, 12), EPS);
		for (int s = 0; s < 12; s++)
			assertEquals(CHORD, distance(v, frame, s, v, frame, s + 1), EPS);
	}

	private static float distance(int[] a, int frameA, int sliceA, int[] b, int frameB, int sliceB)
	{
		// Frame 1, slice 6 starts at (1 * 13 + 6) * 3 = 57.
		int i = (frameA * RING + sliceA) * 3;
		int j = (frameB * RING + sliceB) * 3;
		float dx = (a[i] - b[j]) / 65536f;
		float dy = (a[i + 1] - b[j + 1]) / 65536f;
		float dz = (a[i + 2] - b[j + 2]) / 65536f;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
