package com.fenrelio.util;

import java.util.ArrayList;

/**
 * Keeps objects in an available list and an in-use list. obtain moves the most recently added
 * available object across, and the release methods move objects back.
 */
public final class ObjectPool {

	private ArrayList	available, inUse;

	public ObjectPool (int size)
	{
		available = new ArrayList (size);
		inUse = new ArrayList (size);
	}

	public ObjectPool (Class type, int size)
	{
		this (size);
		for (int i = 0; i < size; ++ i) {
			try {
				// Needs an accessible no-argument constructor. Failures are rethrown as a
				// RuntimeException without the original cause.
				addToPool (type.newInstance ());
			} catch (IllegalAccessException e) {
				throw new RuntimeException ();
			} catch (InstantiationException e) {
				throw new RuntimeException ();
			}
		}
	}

	public final void addToPool (Object object)
	{
		available.add (object);
	}

	public final boolean hasAvailable ()
	{
		return !available.isEmpty ();
	}

	public final Object obtain ()
	{
		if (available.isEmpty ())
			throw new RuntimeException ("Pool exeeded !!!");
		Object object = available.remove (available.size () - 1);
		inUse.add (object);
		return object;
	}

	public final Object getInUse (int i)
	{
		return inUse.get (i);
	}

	public final void releaseAt (int i)
	{
		// Indices follow inUse order and shift down after each removal.
		available.add (inUse.remove (i));
	}

	public final void release (Object object)
	{
		// Matches by equals; an object that is not currently in use is ignored rather than added.
		if (inUse.remove (object))
			available.add (object);
	}

	public final int inUseCount ()
	{
		return inUse.size ();
	}

	public final boolean isNoneInUse ()
	{
		return inUse.isEmpty ();
	}

	public final void releaseAll ()
	{
		available.addAll (inUse);
		inUse.clear ();
	}
}
