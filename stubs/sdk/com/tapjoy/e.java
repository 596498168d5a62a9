/*
 * Stand-in for the Tapjoy SDK listener com.tapjoy.e (obfuscated name): a featured-app offer arrived.
 */
package com.tapjoy;

public interface e
{
	void a( o offer );
}
