package app.util.sequence;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

import java.util.Iterator;

/**
 * Helpers for building sequences from iterators.
 */
abstract class SequencesKt
{
	public static Sequence asSequence(final Iterator iterator)
	{
		Intrinsics.checkNotNullParameter(iterator, "<this>");
		// iterator() always returns the same Iterator, so the items can be walked only once.
		return constrainOnce(new Sequence()
		{
			public Iterator iterator()
			{
				return iterator;
			}
		});
	}

	public static final Sequence constrainOnce(Sequence sequence)
	{
		Intrinsics.checkNotNullParameter(sequence, "<this>");
		// A sequence that is already a ConstrainedOnceSequence is returned as is, so it is never
		// wrapped twice.
		return sequence instanceof ConstrainedOnceSequence
				? sequence : new ConstrainedOnceSequence(sequence);
	}

}
