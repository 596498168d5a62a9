package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;

import java.nio.IntBuffer;

public class RenderItem extends SortableItem
{
	//
	// Data
	//

	public   GLVector     position = new GLVector();
	public   GLVector     normal = new GLVector();
	public   int          index;
	public   int          frame;
	public   int          count;
	public   int          flags;
	public   float        scale;
	public   boolean      visible;
	public   long         timestamp;
	/**
	 * Each item allocates its own 72-int buffer at construction, so items never share index data.
	 */
	public   IntBuffer    indexBuffer = GLUtil.createIntBuffer( 72 );
}
