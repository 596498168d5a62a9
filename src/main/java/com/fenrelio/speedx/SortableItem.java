package com.fenrelio.speedx;

import com.fenrelio.glu.Color2;

public class SortableItem implements Comparable
{
	//
	// SortableItem implementation
	//

	@Override
	public int compareTo( Object object )
	{
		// Sorts ascending by segment; the argument must be a SortableItem or the cast throws.
		return segment - ((SortableItem) object).segment;
	}

	//
	// Data
	//

	public int segment;
	public Color2 color;
	public int lane;
	public boolean built;
}
