/*
 * Immutable Event value holding a code, a payload and a priority. The code may be null, but the
 * payload and priority are required. Equality, hashing and text are all built from these three
 * values.
 */
package app.event;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;

final class EventRecord extends Event {
  private final Integer code;
  private final Object payload;
  private final Priority priority;

  /**
   * Checks the payload before the priority, so when both are null the exception names the payload.
   * The code is stored as given, null included.
   */
  EventRecord(Integer code, Object payload, Priority priority) {
    this.code = code;
    if (payload != null) {
      this.payload = payload;
      if (priority != null) {
        this.priority = priority;
        return;
      }
      throw new NullPointerException("Null priority");
    }
    throw new NullPointerException("Null payload");
  }

  @Override
  public Integer getCode() {
    return this.code;
  }

  @Override
  public Object getPayload() {
    return this.payload;
  }

  @Override
  public Priority getPriority() {
    return this.priority;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Accepts any Event, not only EventRecord, and compares through the getters, so equal
    // values are equal across implementations.
    if (obj instanceof Event) {
      Event other = (Event) obj;
      Integer num = this.code;
      // The code is compared null-safely because it may be null. Payload and priority cannot be
      // null after construction, so their equals methods are called directly.
      if ((num != null ? num.equals(other.getCode()) : other.getCode() == null) && this.payload.equals(other.getPayload()) && this.priority.equals(other.getPriority())) {
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    Integer num = this.code;
    // Folds the three hashes with the multiplier 1000003, using 0 for a null code, so values that
    // are equal by equals hash alike. With a null code the result is ((0 ^ 1000003) * 1000003 ^
    // payload hash) * 1000003 ^ priority hash.
    return (((((num == null ? 0 : num.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^
            this.priority.hashCode();
  }

  @Override
  public String toString() {
    return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
  }
}
