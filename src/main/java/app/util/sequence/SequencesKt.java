package app.util.sequence;

import app.util.check.Checks;

import java.util.Iterator;

/**
 * Helpers for building sequences from iterators.
 */
abstract class SequencesKt extends SequenceBase
{
	public static Sequence asSequence(final Iterator iterator)
	{
		Checks.notNull(iterator, "<this>");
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
		Checks.notNull(sequence, "<this>");
		// A sequence that is already a ConstrainedSequence is returned as is, so it is never
		// wrapped twice.
		return sequence instanceof ConstrainedSequence
				? sequence : (Sequence) (new ConstrainedSequence(sequence));
	}

}
