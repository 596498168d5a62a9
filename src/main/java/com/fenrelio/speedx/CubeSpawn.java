/*
 * Holds one spawn's four int values as package-visible fields, with no behaviour.
 */
package com.fenrelio.speedx;

/**
 * A cube spawned in the main menu's tunnel: a flag (1 adds the cube), its segment, its side
 * (0..11) and its packed color.
 */
public class CubeSpawn
{
	//
	// Data
	//

	int active;
	int segment;
	int side;
	int color;
}
