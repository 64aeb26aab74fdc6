/*
 * Hands out one DisplayCache per Context, keeping the map entry keyed weakly by the context and
 * its value through a WeakReference. Each instance looks displays up by id through that context's
 * DisplayManager on every call.
 */
package display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class DisplayCache {

    // one instance per context, held weakly
    private static final WeakHashMap INSTANCES = new WeakHashMap();
    private final Context context;

    private DisplayCache(Context context) {
        this.context = context;
    }

    public Display getDisplay(int displayId) {
        return ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(displayId);
    }

    public static DisplayCache getInstance(Context context) {
        synchronized (INSTANCES) {
            // A missing entry or a cleared reference both give null, which leads to a new instance
            // being stored.
            WeakReference ref = (WeakReference) INSTANCES.get(context);
            DisplayCache displayCache = ref == null ? null : (DisplayCache) ref.get();
            if (displayCache == null) {
                displayCache = new DisplayCache(context);
                INSTANCES.put(context, new WeakReference(displayCache));
            }
            return displayCache;
        }
    }
}
