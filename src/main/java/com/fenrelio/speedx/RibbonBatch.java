/*
 * Keeps up to 60 ribbons as fixed-point vertices and packed colors in Java arrays, each ribbon
 * taking stride vertices, and copies them into direct buffers drawn with a shared index list. A
 * removal shifts later ribbons down. The arrays are copied to the buffers at once when the owning
 * emitter is not running; otherwise the batch is marked dirty for flushIfDirty. draw issues one
 * indexed triangle call for the active ribbons and then draws the pool's shards.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLUtil;
import com.fenrelio.util.ObjectPool;

import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

final class RibbonBatch
{
	int[] vertices;
	int[] colors;
	int    activeCount;

	private ShortBuffer indexBuffer;
	private IntBuffer   vertexBuffer;
	private IntBuffer   colorBuffer;
	private IntBuffer   texCoordBuffer;
	private ParticleEmitter owner;
	private int                 stride;  // stride number of vertices/colors per single ribbon 
	private int                 indexStride;
	private boolean             dirty;

	RibbonBatch( ParticleEmitter owner, int stride, short[] indices, int[] texCoords )
	{
		this.owner = owner;
		this.vertexBuffer  = GLUtil.createIntBuffer( stride * 3 * 60 );
		
		this.vertices     =  new int[ stride * 3 * 60 ];
		
		// Big-endian order makes GL, which reads each color as four unsigned bytes, see them in
		// each int's high-to-low byte order.
		this.colorBuffer   = GLUtil.createIntBuffer( stride * 60, ByteOrder.BIG_ENDIAN ); // color is byte based
		
		this.colors        = new int[ stride * 60 ];
		
		this.indexBuffer    = GLUtil.createShortBuffer( indices.length );
		this.indexBuffer.put( indices );
		indexBuffer.position(0);
		
		this.texCoordBuffer = GLUtil.createIntBuffer( texCoords.length );
		this.texCoordBuffer.put( texCoords );
		texCoordBuffer.position( 0 );
		
		this.stride         = stride;
		// indexStride is the number of triangles per ribbon; for example, 720 indices for 60
		// ribbons gives 4.
		this.indexStride    = indices.length / ( 60 * 3 );
	}


	final void flush()
	{
		if ( !owner.running )
		{
			if ( activeCount > 0 )
			{
				upload();
			}
			dirty = false;
		}
		else
		{
			dirty = true;
		}
	}


	/**
	 * Uploads only when a flush was deferred and there is something to draw.
	 */
	final void flushIfDirty()
	{
		if ( dirty && activeCount > 0 )
		{
			upload();
		}
	}


	private void upload()
	{
		vertexBuffer.position(0);
		vertexBuffer.put( vertices );
		vertexBuffer.position( 0 );
		colorBuffer.position( 0 );
		colorBuffer.put( colors );
		colorBuffer.position( 0 );
	}


	final void removeAt( int idx )
	{
		// Shifts the later slots down by one ribbon, using 3 ints per vertex for positions. With
		// stride 4 and idx 2, colors 12 onward move to 8 for 57 ribbons. The last slot keeps stale
		// data beyond activeCount.
		System.arraycopy( colors, stride * (idx+1), colors, stride * idx, stride * (60-idx-1) );
		System.arraycopy( vertices, (stride * (idx+1)) * 3, vertices, (stride * idx ) * 3, (60-idx-1) * stride * 3 );
		activeCount--;
		flush();
	}


	final void removeFirst( int count )
	{
		if ( count > 0 )
		{
			System.arraycopy( colors, stride * count, colors, 0, stride * (60-count) );
			System.arraycopy( vertices, (stride * count) * 3, vertices, 0, (60-count) * stride * 3 );
			activeCount -= count;
			flush();
		}
	}


	final void draw( GL10 gl,long time, ObjectPool shardPool )
	{
		// pointers are set up even without ribbons while the pool still has entries in use
		if( activeCount > 0 || !shardPool.isNoneInUse() )
		{
			gl.glColorPointer( 4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer );
			gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texCoordBuffer );
			gl.glVertexPointer( 3, GL10.GL_FIXED, 0, vertexBuffer );
	
			if ( activeCount > 0 )
			{
				// Indices are taken from the end of the buffer; for example, capacity 720,
				// indexStride 4 and 10 active ribbons start at 600 and draw 120 indices.
				indexBuffer.position(indexBuffer.capacity() - indexStride * 3 * activeCount );
				gl.glDrawElements( GL10.GL_TRIANGLES, indexStride * 3 * activeCount, GL10.GL_UNSIGNED_SHORT, indexBuffer );
			}
			ParticleEmitter.drawShards( gl, time, shardPool );
		}
	}
}
