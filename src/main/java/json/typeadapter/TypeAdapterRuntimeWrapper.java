/*
 * Wraps a declared type's adapter so that writes can switch to the adapter for the value's actual
 * class, while reads always go to the declared one. On write, a non-null value whose declared type
 * is Object, a type variable or any Class is resolved to its runtime class. If that class has only
 * a reflective adapter and the declared adapter is not reflective, the declared adapter still
 * writes the value.
 */
package json.typeadapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.stream.JsonWriter;

final class TypeAdapterRuntimeWrapper extends TypeAdapter {
    private final Gson gson;
    private final TypeAdapter delegate;
    private final Type type;

    TypeAdapterRuntimeWrapper(Gson gson, TypeAdapter delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override public Object read(JsonReader in) throws IOException {
        return delegate.read(in);
    }

    @Override public void write(JsonWriter out, Object value) throws IOException {
        TypeAdapter chosen = delegate;
        Type runtimeType = resolveType(type, value);
        // Identity comparison is enough: when the value's class is the declared class, the same
        // Class object comes back and the delegate is kept. For a declared Object holding a
        // String, Gson's String adapter is used instead.
        if (runtimeType != type) {
            chosen = gson.getAdapter(TypeToken.get(runtimeType));

            // Prefer the declared adapter over a reflective one for the runtime type
            if (chosen instanceof ReflectiveTypeAdapterFactory.Adapter
                    && !(delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                chosen = delegate;
            }
        }
        chosen.write(out, value);
    }

    private Type resolveType(Type type, Object value) {
        return value != null && (type == Object.class || type instanceof TypeVariable || type instanceof Class) ? value.getClass() : type;
    }
}
