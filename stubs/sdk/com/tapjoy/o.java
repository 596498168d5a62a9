/*
 * Stand-in for the Tapjoy SDK record com.tapjoy.o (obfuscated name): a featured-app offer.
 * a, c, d: texts shown; e: amount shown; f: image URL; g: link opened on a tap.
 */
package com.tapjoy;

public class o
{
	public String a;
	public String c;
	public String d;
	public int e;
	public String f;
	public String g;

	@Override
	public String toString()
	{
		return c + " (" + g + ")";
	}
}
