/*
 * Interface exposing an integer state, indexed named entries and an enabled flag.
 */
package com.fenrelio.speedx;

interface PrefsAccess
{
	//
	// Methods
	//

	int getState();
	void putEntry( int idx, String name );
	void setEnabled( boolean enabled );
}
