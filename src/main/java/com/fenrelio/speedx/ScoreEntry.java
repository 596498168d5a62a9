package com.fenrelio.speedx;

/**
 * Adds a public, directly writable score to SortableItem's fields.
 */
public class ScoreEntry extends SortableItem
{
	public int type;
}
