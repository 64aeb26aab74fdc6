/*
 * Injection factory whose get builds a StoreDatabaseHelper from a context, a database name and a
 * schema version, each read from its own provider.
 */
package transport.store;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

public final class HelperProvider implements Factory<StoreDatabaseHelper> {
    private final Provider<Context> contextProvider;
    private final Provider<String> nameProvider;
    private final Provider<Integer> versionProvider;

    public HelperProvider(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
        this.contextProvider = contextProvider;
        this.nameProvider = nameProvider;
        this.versionProvider = versionProvider;
    }

    public static HelperProvider create(Provider<Context> contextProvider, Provider<String> nameProvider, Provider<Integer> versionProvider) {
        return new HelperProvider(contextProvider, nameProvider, versionProvider);
    }

    public static StoreDatabaseHelper newHelper(Context context, String name, int version) {
        return new StoreDatabaseHelper(context, name, version);
    }

    /**
     * Each call reads all three providers and makes a new helper, with nothing cached. The version
     * is unboxed to int, so its provider must not yield null.
     */
    @Override
    public StoreDatabaseHelper get() {
        return newHelper(this.contextProvider.get(), this.nameProvider.get(), this.versionProvider.get());
    }
}
