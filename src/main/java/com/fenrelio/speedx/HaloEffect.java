/*
 * Draws a glowing, spinning polyhedron with radiating colored lines and a ribbon trail. The
 * constructor builds the mesh, makes one line per collected vertex from the mesh center, and
 * precomputes a color ramp that fades alpha from 1.0 to 0.1. initGl must run before draw to upload
 * the mesh and compile the line array. The trail is filled with reset(), then addVertex() calls,
 * then rewindVertices(), because GL reads the vertex buffer from its current position. draw
 * renders the translucent mesh, then the lines four times, once as compiled and three times at
 * pulsing scales, then the trail strip.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.Color2;
import com.fenrelio.glu.GLUtil;
import com.fenrelio.glu.GLVector;
import com.fenrelio.glu.vbo.ColorArray;
import com.fenrelio.speedx.mesh.Mesh;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class HaloEffect
{
	public static final Color2 glowColor = new Color2( 0.9f, 0.3f, 0.6f );

	//
	// Methods
	//

	public HaloEffect()
	{
		// create model geometry info
		final Random random = new Random();
		PolyhedronMesh polyhedron = new PolyhedronMesh();
		this.model = Mesh.fromSource( polyhedron );

		final GLVector modelCenter = this.model.getCenter();
		final Color2 inner = new Color2( glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), 1.0f );
		final Color2 outer = new Color2( glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), 0.1f );
		final int innerInt = inner.getNativeInt();
		final int outerInt = outer.getNativeInt();
		// create trail
		// create vector of unique vectors
		final HashSet<GLVector> vertices = new HashSet<GLVector>();
		// The polyhedron's flat vertex array is read as x, y, z triples.
		for ( int i = 0; i < polyhedron.vertices.length; i += 3 )
		{
			vertices.add( new GLVector( polyhedron.vertices[i], polyhedron.vertices[i+1], polyhedron.vertices[i+2] ) );
		}
		final GLVector tmp1 = new GLVector();
		final GLVector v1 = new GLVector();
		final GLVector v2 = new GLVector();
		// 60 ints hold 20 fixed-point xyz vertices, which is 10 addVertex calls, and colorBuffer
		// holds one packed color per vertex. An eleventh call before reset overflows the buffer.
		this.vertices = GLUtil.createIntBuffer( 5 * 4 * 3 );
		this.colorBuffer = GLUtil.createIntBuffer( 5 * 4 * 1 );
		for( GLVector vtx: vertices )
		{
			// tmp1 is the offset from the center, and each line runs from half that offset to
			// between 1.5 and 2.5 times it. For example, a vertex 2 units out gives a line from 1
			// to somewhere between 3 and 5 units.
			GLVector.add( vtx, GLVector.negate( modelCenter, tmp1 ), tmp1 );
			GLVector.add( modelCenter, GLVector.mul( 0.5f, tmp1, v1 ), v1 );
			GLVector.add( modelCenter, GLVector.mul( 1.5f + random.nextFloat(), tmp1, v2 ), v2 );
            ColorArray.addColor( trail, v1.x, v1.y, v1.z, innerInt);
            ColorArray.addColor( trail, v2.x, v2.y, v2.z, outerInt);
		}

		final Color2 tmp2 = new Color2();
		// Each of the 10 ramp colors is written twice, so both strip vertices from one addVertex
		// call share a color; s runs from 0 to 1 in ninths.
		for ( int i = 0; i < 10; ++i )
		{
			float s = i / 9.0f;
			int c;
			c = Color2.interpolate( inner, outer, s, tmp2 ).getNativeInt();
			this.colorBuffer.put( c );
			this.colorBuffer.put( c );
		}
		this.colorBuffer.position( 0 );
	}


	public final void reset()
	{
		this.vertexCount = 0;
		// Only the vertex buffer is rewound, because colorBuffer is never advanced after the
		// constructor.
		this.vertices.position( 0 );
	}


	public final void addVertex( final GLVector position, final GLVector speed )
	{
		vertexCount++;
		// Each call appends two consecutive strip vertices, the position followed by the speed
		// vector.
		position.put( vertices );
		speed.put( vertices );
	}


	public final void rewindVertices()
	{
		this.vertices.position( 0 );
	}


	public final void initGl( GL10 gl )
	{
		model.upload( gl );
		this.trail.compile(gl);
	}


	public final void draw( GL10 gl, long time, float x, float y, float z )
	{
		// With the color array off, glColor4f gives the mesh one half-transparent glow color.
		// Additive blending without depth writes lets overlapping parts brighten instead of hiding
		// each other.
		gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
		final GLVector center = this.model.getCenter();
		gl.glPushMatrix();
		gl.glTranslatef( x, y, z );
		gl.glTranslatef( center.x, center.y, center.z );
		gl.glScalef( 0.08f, 0.08f, 0.08f );
		// Translating to the center, rotating and translating back spins the mesh about its own
		// center, by time/5 degrees around y and -time/3 around z.
		gl.glRotatef( ((float)time) / 5, 0, 1, 0 );
		gl.glRotatef( -((float)time) / 3, 0, 0, 1 );
		gl.glTranslatef( -center.x, -center.y, -center.z );
		gl.glEnable( GL11.GL_BLEND );
		gl.glDisable( GL10.GL_TEXTURE_2D );
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
		gl.glDepthMask( false );
		gl.glColor4f( glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), 0.50f );
		this.model.draw( gl );
		gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
		gl.glPopMatrix();
		// draw trail
		trail.draw( gl );
		// draw trail halo
		drawPart( gl, x, y, z, -((float)time) / 6, ((float)time) / 2, 0.08f + (0.02f * (float)Math.sin(time/1000.0f) ) );
		drawPart( gl, x, y, z, ((float)time) / 4.5f, ((float)time) / 5.5f, 0.09f + (0.02f * (float)Math.cos(time/700.0f) ) );
		drawPart( gl, x, y, z, -((float)time) / 3, ((float)time )/ 5.5f, 0.08f + (0.02f * (float)Math.sin(time/600.0f) ) );
		// Unbinding any array buffer makes the pointers below refer to client memory instead of an
		// offset into a buffer object.
		if ( gl instanceof GL11 )
		{
			((GL11)gl).glBindBuffer( GL11.GL_ARRAY_BUFFER, 0 );
		}
		// The strip draws vertexCount*2 vertices, so nothing is drawn until addVertex has been
		// called.
		if(vertexCount > 0){
			gl.glVertexPointer( 3, GL11.GL_FIXED, 0, this.vertices );
			gl.glColorPointer( 4, GL11.GL_UNSIGNED_BYTE, 0, colorBuffer);
			gl.glDrawArrays( GL10.GL_TRIANGLE_STRIP, 0, vertexCount*2);
		}
		gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
	}


	/**
	 * Sets no arrays itself and draws trail.getCount() vertices as lines with whatever pointers
	 * trail.draw left. The scale is tripled along x, stretching each copy sideways.
	 */
	private void drawPart( GL10 gl, float x, float y, float z, float yaw, float roll, float scale )
	{
		final GLVector center = this.model.getCenter();
		gl.glPushMatrix();
		gl.glTranslatef( x, y, z );
		gl.glTranslatef( center.x, center.y, center.z );
		gl.glScalef( scale * 3, scale, scale );
		gl.glRotatef( yaw, 0, 1, 0 );
		gl.glRotatef( roll, 0, 0, 1 );
		gl.glTranslatef( -center.x, -center.y, -center.z );
		gl.glDrawArrays( GL10.GL_LINES, 0, this.trail.getCount());
		gl.glPopMatrix();
	}

	//
	// Data
	//
	/**
	 * Colored line segments radiating from the model center.
	 */

	private ColorArray trail = new ColorArray( (byte) 0 );
	private Mesh model;
	/**
	 * Buffer for accumulating halo trail vertices.
	 */
	private IntBuffer vertices;

	/**
	 * Halo trail colors, fading from the inner to the outer color.
	 */
	private IntBuffer colorBuffer;

	/**
	 * Number of position/speed pairs added since the last reset.
	 */
	private int vertexCount;

}
