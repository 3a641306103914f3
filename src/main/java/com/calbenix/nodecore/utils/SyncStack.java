package com.calbenix.nodecore.utils;

import java.util.ArrayList;

/**
 * Thread-safe last-in first-out stack. pop never blocks: it returns null when the stack is empty.
 * Every pushed item stays until it is popped, so each push is matched by exactly one pop.
 */
public class SyncStack<T>
{
	private final ArrayList<T> items = new ArrayList<T>();

	public synchronized void push(T item)
	{
		items.add(item);
	}

	public synchronized T pop()
	{
		if (items.isEmpty())
			return null;
		return items.remove(items.size() - 1);
	}
}
