/*
 * Stand-in for the Tapjoy SDK listener com.tapjoy.m (obfuscated name): answer to a points-balance
 * request, a(int) with the balance or a(String) with an error.
 */
package com.tapjoy;

public interface m
{
	void a( int points );

	void a( String error );
}
