/*
 * Data holder for an obstacle; it adds only the type field.
 */
package com.fenrelio.speedx;

/**
 * Adds the obstacle type (1 block, 2 bar, 3 spike) to SortableItem's fields.
 */
public class Obstacle extends SortableItem
{
	public int type;
}
