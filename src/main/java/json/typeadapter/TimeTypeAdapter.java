/*
 * Converts java.sql.Time values to and from JSON strings in a 12-hour hh:mm:ss form with an AM/PM
 * marker, and maps JSON null to null in both directions. FACTORY hands Gson a new adapter only
 * when the requested raw type is exactly Time. Each adapter has one SimpleDateFormat shared by
 * reads and writes, and both lock the same instance because that formatter is not thread-safe.
 */
package json.typeadapter;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Adapt a JSON time to {@link java.sql.Time} objects.
 */
public final class TimeTypeAdapter extends TypeAdapter {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override public TypeAdapter create(Gson gson, TypeToken type) {
            // Returning null tells Gson this factory does not handle the type, so Gson moves on to
            // other factories. Subclasses of Time also get null here.
            return type.getRawType() == Time.class ? new TimeTypeAdapter() : null;
        }
    };

    /**
     * Uses the default locale and time zone, so the AM/PM text and the parsed milliseconds depend
     * on the device.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    @Override public Time read(JsonReader in) throws IOException {
        synchronized (this) {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                Date date = timeFormat.parse(in.nextString());
                return new Time(date.getTime());

            } catch (ParseException e) {
                // An unparseable string becomes Gson's unchecked JsonParseException, with the
                // ParseException as its cause.
                throw new JsonParseException(e);
            }
        }
    }

    public synchronized void writeTime(JsonWriter out, Time value) throws IOException {
        out.value(value == null ? null : timeFormat.format(value));
    }

    @Override public void write(JsonWriter out, Object value) throws IOException {
        Time time = (Time) value;
        writeTime(out, time);
    }

}
