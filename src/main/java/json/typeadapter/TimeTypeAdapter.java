package json.typeadapter;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.reflect.TypeReference;
import json.converter.JsonConverter;
import json.converter.JsonParseException;
import json.converter.TypeAdapter;
import json.converter.TypeAdapterFactory;
import json.stream.JsonReader;
import json.stream.JsonToken;
import json.stream.JsonWriter;

/**
 * Adapt a JSON time to {@link java.sql.Time} objects.
 */
public final class TimeTypeAdapter extends TypeAdapter {
    /**
     * Returns an adapter only when the raw type is exactly java.sql.Time. Every other type gets
     * null, which leaves it to other factories.
     */
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override public TypeAdapter create(JsonConverter gson, TypeReference type) {
            return type.getRawType() == Time.class ? new TimeTypeAdapter() : null;
        }
    };

    /**
     * Uses a 12-hour clock with an AM/PM marker, e.g. "01:30:00 PM". The marker text follows the
     * default locale.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    @Override public Time read(JsonReader in) {
        // SimpleDateFormat keeps parse state and is not thread-safe, so reads and writes share
        // this object's lock.
        synchronized (this) {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                Date date = timeFormat.parse(in.nextString());
                return new Time(date.getTime());

            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    public synchronized void writeTime(JsonWriter out, Time value) {
        out.value(value == null ? null : timeFormat.format(value));
    }

    /**
     * A non-null value that is not a Time throws ClassCastException. A null value is written as
     * JSON null.
     */
    @Override public void write(JsonWriter out, Object value) {
        Time time = (Time) value;
        writeTime(out, time);
    }

}
