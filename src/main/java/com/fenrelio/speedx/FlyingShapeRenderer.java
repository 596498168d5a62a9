/*
 * Animates six letter meshes flying in from depth, each starting once the shared time passes its
 * own threshold and unspinning into a horizontal row. loadShapes must run first with a live GL
 * context, because drawShapes reads the meshes it builds.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLVector;
import com.fenrelio.speedx.mesh.Mesh;
import com.fenrelio.speedx.mesh.MeshSource;

import javax.microedition.khronos.opengles.GL10;

public final class FlyingShapeRenderer
{
  /**
   * Indices 2 and 3 are separate LetterE objects. Every per-shape array here is indexed by
   * position and must match shapes in length.
   */
  private MeshSource[] shapes = { new LetterS(), new LetterP(), new LetterE(), new LetterE(), new LetterD(), new LetterX() };
  private Mesh[] instances = new Mesh[ shapes.length ]; 
  private GLVector[] axes = new GLVector[ shapes.length ]; 
  private float[] angles = new float[ shapes.length ]; 
  /**
   * Start time per shape: shape n is skipped until time exceeds thresholds[n].
   */
  private float[] thresholds = { 0f, 1.25f, 0.5f, 1.f, 0.75f, 0.25f };
  
  {
	  // Starting rotation per shape, scaled down to zero as its progress reaches 1.
	  axes[0] = new GLVector( 0.29533136f, -0.905982f, -0.30327532f );
	  angles[0] = -200.38623f;
	  
	  axes[1] = new GLVector(0.8190776f, -0.26457697f, 0.5090293f);
	  angles[1] = -215.66861f;
	  
	  axes[2] = new GLVector(-0.6991754f, 0.3572675f, -0.61928487f);
	  angles[2] = -335.22464f;
	  
	  axes[3] = new GLVector(-0.69312084f, 0.42693043f, 0.5807873f);
	  angles[3] = -324.31015f;
	  
	  axes[4] = new GLVector(-0.32492965f, -0.82248527f, -0.46683905f);
	  angles[4] = -278.61792f;
	  
	  axes[5] = new GLVector(0.19207956f, -0.16813897f, 0.9668685f);
	  angles[5] = -280.77454f;
  }
  
  public FlyingShapeRenderer() {

  }
  
  public final void loadShapes( GL10 gl ) {
	final int len = shapes.length;
    for( int n=0; n<len; n++ ) {
      // Each mesh is built and uploaded once; drawing reuses these instances.
      instances[n] = Mesh.fromSource(shapes[n]);
      instances[n].upload( gl );
    }
  }
  
  public final void drawShapes( GL10 gl, float time ) {
	int len = instances.length;
    for ( int n = 0; n < len; n++ ) {
      Mesh shape = instances[n];
      if ( time>thresholds[n] ) {
        // Progress reaches 1 at 0.8 time units past the threshold; e.g. threshold 0.5 and time 0.9
        // give gamma 0.5 and beta 1.
        float gamma = (time-thresholds[n]) * 1.25f;
        gamma = Math.max( 0.f, Math.min( 1.f, gamma ) );
        float beta = Math.max( 0.f, Math.min( 1.f, gamma*2f ) );
        GLVector offset = shape.getCenter();
        gl.glPushMatrix();
        // x spreads shapes around index 3 (n=0 at -1.8, n=5 at 1.2 once beta is 1); z moves from
        // -10 to 0 as sqrt(gamma) grows.
        gl.glTranslatef( ( n-3f ) * 0.6f * beta, -0.25f, -10f * ( 1.f-(float)Math.sqrt( gamma ) ) );
        // Translating to the center, rotating and translating back spins the mesh about its own
        // center.
        gl.glTranslatef( offset.x, offset.y, offset.z );
        try
        {
          gl.glRotatef( angles[n] * ( 1f-(float)Math.sqrt( gamma ) ), axes[n].x, axes[n].y, axes[n].z );
        }
         catch( Throwable ignored ) {  }
        gl.glTranslatef( -offset.x, -offset.y, -offset.z );
        shape.draw( gl );
        // Popping restores the matrix so one shape's transforms do not carry into the next.
        gl.glPopMatrix();
      }
      
    }
  }
}
