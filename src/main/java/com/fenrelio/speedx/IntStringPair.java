/*
 * Holds a mutable integer id together with a name.
 */
package com.fenrelio.speedx;

final class IntStringPair
{
	//
	// Methods
	//

	public IntStringPair( int id, String name )
	{
		this.id = id;
		this.name = name;
	}

	//
	// Data
	//

	int    id;
	String name;
}
