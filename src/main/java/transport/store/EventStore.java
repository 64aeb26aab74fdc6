package transport.store;

import java.io.Closeable;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * Event storage keyed by TransportContext. It is Closeable, so whoever opens one must close it.
 */
public interface EventStore extends Closeable {

    int deleteExpired();
    /**
     * Takes the same PersistedEventBase records that loadEvents returns.
     */
    void deleteEvents(Iterable<PersistedEventBase> events);
    long getLastEventId(TransportContext transportContext);
    boolean hasPendingEvents(TransportContext transportContext);

    Iterable<PersistedEventBase> loadEvents(TransportContext transportContext);
    Iterable<TransportContext> loadAllContexts();

    PersistedEventBase persist(TransportContext transportContext, EventInternal eventInternal);
    void recordFailures(Iterable<PersistedEventBase> events);
    void recordNextCallTime(TransportContext transportContext, long nextCallTime);
}
