/*
 * Adds to SortableItem's segment ordering a pivot, axis, angle, direction and start time for
 * swinging, current and next hit and glow lanes, and a 72-int vertex buffer.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.IntBuffer;

public class RenderItem extends SortableItem
{
	//
	// Data
	//

	public   GLVector     pivot = new GLVector();
	public   GLVector     axis = new GLVector();
	public   int          hitLane;
	public   int          hitLaneNext;
	public   int          glowLane;
	public   int          glowLaneNext;
	public   float        angle;
	public   boolean      clockwise;
	public   long         swingStart;
	public   IntBuffer    vertices = GLUtil.createIntBuffer( 72 );
}
