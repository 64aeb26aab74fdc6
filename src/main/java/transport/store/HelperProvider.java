package transport.store;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that builds a new StoreDatabaseHelper on every get(). Nothing is cached here, so
 * any sharing of one helper depends on how this factory is scoped.
 */
public final class HelperProvider implements Factory<StoreDatabaseHelper> {
    private final Provider<Context> contextProvider;
    private final Provider<String> nameProvider;
    private final Provider<Integer> versionProvider;

    public HelperProvider(Provider<Context> provider, Provider<String> provider2, Provider<Integer> provider3) {
        this.contextProvider = provider;
        this.nameProvider = provider2;
        this.versionProvider = provider3;
    }

    public static HelperProvider create(Provider<Context> provider, Provider<String> provider2, Provider<Integer> provider3) {
        return new HelperProvider(provider, provider2, provider3);
    }

    public static StoreDatabaseHelper newHelper(Context context, String str, int i) {
        return new StoreDatabaseHelper(context, str, i);
    }

    @Override
    public StoreDatabaseHelper get() {
        // Each call reads all three providers again, so the helper gets whatever name and version
        // they supply at that moment.
        return newHelper(this.contextProvider.get(), this.nameProvider.get(), this.versionProvider.get());
    }
}
