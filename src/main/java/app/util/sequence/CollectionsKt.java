package app.util.sequence;

import app.util.check.Checks;
import app.util.collection.ListHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for copying sequences into collections.
 */
abstract class CollectionsKt extends CollectionHelpers
{
	/**
	 * Adds every item in iteration order, keeping duplicates if the destination allows them, and
	 * returns the same destination.
	 */
	public static final Collection toCollection(Sequence sequence, Collection destination)
	{
		Checks.notNull(sequence, "<this>");
		Checks.notNull(destination, "destination");
		Iterator iterator = sequence.iterator();

		while (iterator.hasNext())
		{
			Object item = iterator.next();
			destination.add(item);
		}

		return destination;
	}

	public static List toList(Sequence sequence)
	{
		Checks.notNull(sequence, "<this>");
		// Items are gathered into a new ArrayList before toFinalList receives them.
		return ListHelpers.toFinalList(toMutableList(sequence));
	}

	public static final List toMutableList(Sequence sequence)
	{
		Checks.notNull(sequence, "<this>");
		return (List) toCollection(sequence, (Collection) (new ArrayList()));
	}

}
