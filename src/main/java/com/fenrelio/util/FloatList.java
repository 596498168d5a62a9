/*
 * A growable list of primitive floats, backed by an array plus a size count and also exposed
 * through AbstractList, where get boxes each value. add grows the array by about half when it is
 * full. clear keeps the array and resets only the count. getArray exposes the backing array, whose
 * length can exceed size.
 */
package com.fenrelio.util;

import java.util.AbstractList;

/**
 * Variable-sized float container
 */

public final class FloatList extends AbstractList implements Cloneable {

	private int		size		= 0;
	private float[]	data		= null;

	public final Object get (int index) {

		return data[index];
	}

	public FloatList (int initialCapacity)
	{
		this.data = new float[initialCapacity];
	}

	public FloatList ()
	{
		this (10);
	}

	public final void clear ()
	{
		size = 0;
	}

	public final boolean add (float o)
	{
		// Are we at capacity?
		if (size >= data.length) {
			// Grows capacity c to 3c/2 + 1: 10 becomes 16, and 0 becomes 1, so a zero initial
			// capacity still works.
			ensureCapacity ((data.length * 3) / 2 + 1);
		}

		data[size ++] = o;
		
		return true;
	}
	
	public final void reset() {

	  if (data.length <= 0) {

	    ensureCapacity(0);
	  }
	  
	  this.size = 0;

	}

	private void ensureCapacity (int mincap)
	{
		int oldcap = data.length;
		// Reallocates only when full, copying just the first size values.
		if (size >= oldcap) {
			float olddata[] = data;
			data = new float[mincap];
			System.arraycopy (olddata, 0, data, 0, size);
		}
	}

	public final float getValue (int i)
	{
		return data[i];
	}
	
	public final float[] getArray () {
	  
	  return data;
	}

	public final int size ()
	{
		return size;
	}

	/**
	 * Compares only the first size values, so unused trailing capacity never affects equality.
	 */
	public final boolean equals (Object o)
	{
		if (o == null)
			return false;
		FloatList list = (FloatList) o;
		if (size () != list.size ())
			return false;
		else {
			for (int i = 0; i < size; i++) {
				if (data[i] != list.data[i])
					return false;
			}
		}
		return true;
	}

	public final Object clone ()
		throws CloneNotSupportedException {
		FloatList result = (FloatList) super.clone ();
		result.size = size;
		// the shallow clone shares the array, so give the copy its own
		result.data = new float[data.length];
		System.arraycopy (data, 0, result.data, 0, data.length);
		return result;
	}

	public final String toString () {

	  StringBuffer buf = new StringBuffer();
	  for (int i = 0; i < size; i++) {
	    if (i > 0) {
	      buf.append(", ");
	    }
	    buf.append(data[i]);
	  }
	  
	  return buf.toString();
	}
}
