/*
 * Copies every element of a Kotlin Sequence into a collection: toCollection drains the sequence's
 * iterator into a destination, toMutableList supplies a new ArrayList, and toList passes that list
 * to optimizeReadOnlyList.
 */
package app.util.sequence;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for copying sequences into collections.
 */
abstract class CollectionsKt
{
	/**
	 * Drains the iterator to its end and returns the same destination, whose own add decides how
	 * duplicates are kept.
	 */
	public static final Collection toCollection(Sequence sequence, Collection destination)
	{
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		Intrinsics.checkNotNullParameter(destination, "destination");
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
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		// Items are gathered into a new ArrayList before optimizeReadOnlyList receives them.
		return kotlin.collections.CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
	}

	public static final List toMutableList(Sequence sequence)
	{
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		return (List) toCollection(sequence, new ArrayList());
	}

}
