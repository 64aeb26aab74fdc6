package json.typeadapter;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import app.reflect.TypeReference;
import json.converter.JsonConverter;
import json.converter.TypeAdapter;
import json.stream.JsonReader;
import json.stream.JsonWriter;

/**
 * Reads always go through the declared adapter. On write, it may switch to the adapter for the
 * value's runtime class.
 */
final class TypeAdapterRuntimeWrapper extends TypeAdapter {
    private final JsonConverter gson;
    private final TypeAdapter delegate;
    private final Type type;

    TypeAdapterRuntimeWrapper(JsonConverter gson, TypeAdapter delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override public Object read(JsonReader in) {
        return delegate.read(in);
    }

    @Override public void write(JsonWriter out, Object value) {
        TypeAdapter chosen = delegate;
        Type runtimeType = resolveType(type, value);
        // For a plain class the runtime class is often the same Class object, so no new adapter is
        // looked up.
        if (runtimeType != type) {
            chosen = gson.getAdapter(TypeReference.ofType(runtimeType));

            // Prefer the declared adapter over a reflective one for the runtime type
            if (chosen instanceof ReflectiveTypeAdapterFactory.ReflectiveTypeAdapter
                    && !(delegate instanceof ReflectiveTypeAdapterFactory.ReflectiveTypeAdapter)) {
                chosen = delegate;
            }
        }
        chosen.write(out, value);
    }

    /**
     * Only Object, type variables and plain classes are widened. Other types, and null values,
     * keep the declared type. Example: a declared Object holding an Integer resolves to
     * Integer.class.
     */
    private Type resolveType(Type type, Object value) {
        return value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class) ? value.getClass() : type;
    }
}
