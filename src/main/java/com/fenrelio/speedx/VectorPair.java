/*
 * Holds two vectors allocated in the constructor; toString joins them with a space.
 */
package com.fenrelio.speedx;

import com.fenrelio.glu.GLVector;

final class VectorPair
{
	GLVector first;
	GLVector second;

	@Override
	public final String toString()
	{
		return first + " " + second;
	}

	VectorPair()
	{
		this.first = new GLVector();
		this.second = new GLVector();
	}
}
