/*
 * Contract for a closeable store of transport events grouped by TransportContext, with per-context
 * last ids, pending checks and next call times.
 */
package transport.store;

import java.io.Closeable;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

public interface EventStore extends Closeable {

    int deleteExpired();
    /**
     * Takes the same PersistedEvent records that loadEvents returns.
     */
    void deleteEvents(Iterable<PersistedEvent> events);
    long getLastEventId(TransportContext transportContext);
    boolean hasPendingEvents(TransportContext transportContext);

    Iterable<PersistedEvent> loadEvents(TransportContext transportContext);
    Iterable<TransportContext> loadAllContexts();

    /**
     * Returns the stored record, the same type that loadEvents, deleteEvents and recordFailures
     * work with.
     */
    PersistedEvent persist(TransportContext transportContext, EventInternal eventInternal);
    void recordFailures(Iterable<PersistedEvent> events);
    void recordNextCallTime(TransportContext transportContext, long nextCallTime);
}
