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
		// Sorts ascending by sortKey; the argument must be a SortableItem or the cast throws.
		return sortKey - ((SortableItem) object).sortKey;
	}

	//
	// Data
	//

	public int sortKey;
	public Color2 color;
	public int priority;
	public boolean active;
}
