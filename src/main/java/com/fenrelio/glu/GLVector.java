/*
 * A mutable 3-component float vector with static arithmetic helpers that write into a
 * caller-supplied result, so callers can reuse instances instead of allocating. It implements
 * BufferWritable by writing itself as three 16.16 fixed-point ints, which is how
 * GLUtil.packVertices packs lists of vectors.
 */
package com.fenrelio.glu;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class GLVector implements BufferWritable {

	public float	x, y, z;

	public GLVector ()
	{
		this (0, 0, 0);
	}

	public GLVector (float new_x, float new_y, float new_z)
	{
		x = new_x;
		y = new_y;
		z = new_z;
	}

	public void set (float new_x, float new_y, float new_z)
	{
		x = new_x;
		y = new_y;
		z = new_z;
	}

	public void set (GLVector vec)
	{
		x = vec.x;
		y = vec.y;
		z = vec.z;
	}

	/**
	 * This int overload reads its arguments as 16.16 fixed point, so 65536 becomes 1.0.
	 */
	public void set (int fixed_x, int fixed_y, int fixed_z)
	{
		x = GLUtil.fromFixed (fixed_x);
		y = GLUtil.fromFixed (fixed_y);
		z = GLUtil.fromFixed (fixed_z);
	}

	public float length ()
	{
		return (float) Math.sqrt (x * x + y * y + z * z);
	}

	public boolean isEmpty ()
	{
		return 0 == x && 0 == y && 0 == z;
	}

	/**
	 * Compares after converting to fixed point, so components that truncate to the same 1/65536
	 * step count as equal. hashCode uses the same values, which keeps the two consistent.
	 */
	public boolean equals (Object o)
	{
		boolean result = false;
		if (o instanceof GLVector) {
			GLVector v = (GLVector) o;
			result = (GLUtil.toFixed (x) == GLUtil.toFixed (v.x) &&
			          GLUtil.toFixed (y) == GLUtil.toFixed (v.y) &&
			          GLUtil.toFixed (z) == GLUtil.toFixed (v.z));
		}
		return result;
	}

	public int hashCode ()
	{
		return GLUtil.toFixed (x) + GLUtil.toFixed (y) + GLUtil.toFixed (z);
	}

	public String toString () {

	  return "[" + x + ", " + y + ", " + z + "]"; 
	}
	
	/**
	 * All three cross components are computed into locals before result is written, so result may
	 * be v1 or v2. Parallel or zero inputs give a zero cross product and NaN components.
	 */
	public static GLVector normalizedCross (GLVector v1, GLVector v2, GLVector result)
	{
		float new_x = v1.y * v2.z - v1.z * v2.y;
		float new_y = v1.z * v2.x - v1.x * v2.z;
		float new_z = v1.x * v2.y - v1.y * v2.x;

		float n_sqr = new_x * new_x + new_y * new_y + new_z * new_z;
		float n = GLUtil.inverseSqrt (n_sqr);

		new_x *= n;
		new_y *= n;
		new_z *= n;

		result.x = new_x;
		result.y = new_y;
		result.z = new_z;

		return result;
	}

	/**
	 * Normalizes in place; a zero vector becomes NaN in every component.
	 */
	public static GLVector normalize (GLVector v)
	{
		float x = v.x;
		float y = v.y;
		float z = v.z;

		float n_sqr = x * x + y * y + z * z;
		float n = GLUtil.inverseSqrt (n_sqr);

		x *= n;
		y *= n;
		z *= n;

		v.x = x;
		v.y = y;
		v.z = z;

		return v;
	}

	public static GLVector normalize (GLVector v, GLVector result)
	{
		float x = v.x;
		float y = v.y;
		float z = v.z;

		float n_sqr = x * x + y * y + z * z;
		float n = GLUtil.inverseSqrt (n_sqr);

		x *= n;
		y *= n;
		z *= n;

		result.x = x;
		result.y = y;
		result.z = z;

		return result;
	}

	public static float dot (GLVector v1, GLVector v2)
	{
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}

	/**
	 * Each component is read before its own slot is written, so result may be the same object as
	 * an input. The same holds for add, mul and lerp.
	 */
	public static GLVector negate (GLVector v, GLVector result)
	{
		result.x = -v.x;
		result.y = -v.y;
		result.z = -v.z;
		return result;
	}

	public static GLVector add (GLVector v1, GLVector v2, GLVector result)
	{
		result.x = v1.x + v2.x;
		result.y = v1.y + v2.y;
		result.z = v1.z + v2.z;
		return result;
	}

	public static GLVector mul (float f, GLVector v, GLVector result)
	{
		result.x = v.x * f;
		result.y = v.y * f;
		result.z = v.z * f;
		return result;
	}

	/**
	 * Unlike GLUtil.lerp, t is not clamped, so a t outside 0..1 extrapolates.
	 */
	public static GLVector lerp (GLVector a, GLVector b, float t, GLVector result)
	{
		result.x = a.x + (b.x - a.x) * t;
		result.y = a.y + (b.y - a.y) * t;
		result.z = a.z + (b.z - a.z) * t;
		return result;
	}

	/**
	 * Bytes written by put: three ints of four bytes each.
	 */
	public static final int	SIZE	= 3 * 4;

	public void put (IntBuffer buffer)
	{
		buffer.put (GLUtil.toFixed (x));
		buffer.put (GLUtil.toFixed (y));
		buffer.put (GLUtil.toFixed (z));
	}

	public void put (Buffer buffer) {

	  // Any buffer other than an IntBuffer fails the cast with ClassCastException.
	  put ( (IntBuffer) buffer);
	}
	
	public int size ()
	{
		return SIZE;
	}
}
