/*
 * Stand-in for the Tapjoy SDK listener com.tapjoy.r (obfuscated name): answer to a points spend,
 * b(int) with the new balance or b(String) with an error.
 */
package com.tapjoy;

public interface r
{
	void b( int points );

	void b( String error );
}
