/*
 * Callback interface whose single trigger method takes no arguments and returns nothing.
 */
package com.fenrelio.speedx;

public interface Action
{
	//
	// Methods
	//

	void trigger();
}
