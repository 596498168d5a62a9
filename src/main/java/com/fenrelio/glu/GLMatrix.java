/*
 * Static helpers for the fixed-function OpenGL ES matrix stack: logging a GL error code,
 * multiplying in a look-at view transform, and applying orthographic or perspective projections.
 * Each method acts on the current matrix mode the caller has selected, and each result is
 * multiplied into whatever matrix is already current.
 */
package com.fenrelio.glu;

import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public final class GLMatrix {

	/**
	 * Shared scratch array reused by every lookAt call, so calls must come from one thread at a
	 * time.
	 */
	private static float[]	matrix	= new float[16];
	private static float[]	v1		= new float[4];
	private static float[]	v2		= new float[4];

	public static void checkGlError (int error, String op)
	{
		if (error != GL10.GL_NO_ERROR) {
			StringBuilder sb = new StringBuilder ();
			String errorString = "";
			switch (error) {
				case GL10.GL_INVALID_ENUM:
					errorString = "invalid enum";
					break;
				case GL10.GL_INVALID_VALUE:
					errorString = "invalid value";
					break;
				case GL10.GL_INVALID_OPERATION:
					errorString = "invalid operation";
					break;
				case GL10.GL_STACK_OVERFLOW:
					errorString = "stack overflow";
					break;
				case GL10.GL_STACK_UNDERFLOW:
					errorString = "stack underflow";
					break;
				case GL10.GL_OUT_OF_MEMORY:
					errorString = "out of memory";
					break;
				case GL10.GL_NO_ERROR:
					errorString = "no error";
					break;
				default:
					errorString = String.valueOf (error);
			}
			Log.e ("GLERROR", sb.append (errorString)
							.append (" (").append (op).append (")").toString ());
		}
	}

	public static void lookAt (GL10 gl, float eye_x, float eye_y, float eye_z, float center_x, float center_y, float center_z,
			float up_x, float up_y, float up_z)
	{
		float fx = center_x - eye_x;
		float fy = center_y - eye_y;
		float fz = center_z - eye_z;

		// Normalizes the forward vector. eye and center must differ; otherwise the length is zero
		// and the components become infinite or NaN.
		float rlf = 1 / Matrix.length (fx, fy, fz);
		fx *= rlf;
		fy *= rlf;
		fz *= rlf;

		// The side vector is forward × up, so up must not be parallel to the view direction. The
		// up vector recomputed below is side × forward and is already unit length.
		float sx = fy * up_z - fz * up_y;
		float sy = fz * up_x - fx * up_z;
		float sz = fx * up_y - fy * up_x;

		float rls = 1 / Matrix.length (sx, sy, sz);
		sx *= rls;
		sy *= rls;
		sz *= rls;

		float ux = sy * fz - sz * fy;
		float uy = sz * fx - sx * fz;
		float uz = sx * fy - sy * fx;

		// Stored column-major, so the rotation's rows are side, up and negated forward. This
		// rotation is applied after the translation by the negated eye position.
		matrix[0] = sx;
		matrix[1] = ux;
		matrix[2] = -fx;
		matrix[3] = 0;

		matrix[4] = sy;
		matrix[5] = uy;
		matrix[6] = -fy;
		matrix[7] = 0;

		matrix[8] = sz;
		matrix[9] = uz;
		matrix[10] = -fz;
		matrix[11] = 0;

		matrix[12] = 0;
		matrix[13] = 0;
		matrix[14] = 0;
		matrix[15] = 1;

		gl.glMultMatrixf (matrix, 0);
		gl.glTranslatef (-eye_x, -eye_y, -eye_z);
	}
	
	public static void setUnitOrtho (GL10 gl) {
		
		gl.glOrthof (-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f);
	}

	public static void setPerspective (GL10 gl, float fovy, float aspect, float zFar) {

		// fovy is in degrees, and fovy·π/360 is half the angle in radians. Example: fovy 90 and
		// aspect 1.5 give top 0.05, bottom -0.05, left -0.075 and right 0.075 at the fixed near
		// plane 0.05.
		float top = (float) Math.tan (fovy * (Math.PI / 360.0f)) * 0.05f;
		float bottom = -top;

		float left = bottom * aspect;
		float right = top * aspect;
		float zNear = 0.05f;

		gl.glFrustumf(left, right, bottom, top, zNear, zFar);
	}
}
