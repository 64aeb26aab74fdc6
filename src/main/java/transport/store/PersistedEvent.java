/*
 * Immutable stored-event record that pairs a database id with its TransportContext and event,
 * exposed as the library PersistedEvent type. Equality and hashing cover all three fields, so two
 * records compare by value.
 */
package transport.store;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class PersistedEvent extends com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent {
    private final EventInternal event;
    private final long eventId;
    private final TransportContext transportContext;

    /**
     * The context is checked before the event, so when both are null the message names
     * transportContext; the id may be any value.
     */
    PersistedEvent(long id, TransportContext transportContext, EventInternal eventInternal) {
        this.eventId = id;
        if (transportContext != null) {
            this.transportContext = transportContext;
            if (eventInternal != null) {
                this.event = eventInternal;
                return;
            }
            throw new NullPointerException("Null event");
        }
        throw new NullPointerException("Null transportContext");
    }

    @Override
    public EventInternal getEvent() {
        return this.event;
    }

    @Override
    public long getId() {
        return this.eventId;
    }

    @Override
    public TransportContext getTransportContext() {
        return this.transportContext;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent) {
            com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent other = (com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent) obj;
            // Any library PersistedEvent can be equal to this one, not only this class. Id, context
            // and event must all match; hashCode below uses the same three fields.
            return this.eventId == other.getId() && this.transportContext.equals(other.getTransportContext()) && this.event.equals(other.getEvent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id to 32 bits by XOR of its two halves, then mixes in the context and
        // event hashes with the multiplier 1000003.
        long id = this.eventId;
        return this.event.hashCode() ^ (((((int) (id ^ (id >>> 32))) ^ 1000003) * 1000003) ^ this.transportContext.hashCode()) * 1000003;
    }

    @Override
    public String toString() {
        return "PersistedEvent{id=" + this.eventId + ", transportContext=" + this.transportContext + ", event=" + this.event + "}";
    }
}
