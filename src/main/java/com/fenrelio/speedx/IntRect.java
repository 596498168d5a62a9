package com.fenrelio.speedx;

/**
 * Bounds as four ints; no ordering between min and max is enforced.
 */
public class IntRect
{
	//
	// Data
	//

	int minX;
	int minY;
	int maxX;
	int maxY;
}
