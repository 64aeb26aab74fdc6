/*
 * Wraps a reflective Type in canonical form, together with its raw class and a hash computed once.
 * Two references to equivalent generic types therefore compare equal and can serve as map keys.
 * Equality and the string form use Gson's internal type helpers.
 */
package app.reflect;

import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

public class TypeReference {

    final Type type;
    final Class rawType;
    final int hash;

    public static TypeReference ofClass(Class clazz) {
        return new TypeReference(clazz);
    }

    public static TypeReference ofType(Type type) {
        return new TypeReference(type);
    }

    TypeReference(Type type) {
        // Canonicalizing before caching the hash lets equals and hashCode treat different Type
        // implementations of the same type alike.
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public final Class getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof TypeReference
                && $Gson$Types.equals(type, ((TypeReference) other).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
