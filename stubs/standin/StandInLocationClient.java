package standin;

/*
 * Stand-in for Google Play services' fused location provider (FusedLocationProviderClient).
 * The real client talks to the Google Play services app, which is not there on this machine (under
 * Robolectric it fails before delivering any location). This one hands the two calls the app makes,
 * requestLocationUpdates and removeLocationUpdates, on to android.location.LocationManager (GPS
 * provider) and wraps each fix in a LocationResult. Every other member throws
 * UnsupportedOperationException. The app reaches it through one factory line in GpsTrackRecorder;
 * the real com.google.android.gms.location classes stay in use everywhere else.
 */

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StandInLocationClient {

    private StandInLocationClient() {
    }

    public static FusedLocationProviderClient create(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ("requestLocationUpdates".equals(name) && args != null && args.length == 3
                            && args[0] instanceof LocationRequest && args[1] instanceof LocationCallback) {
                        LocationRequest request = (LocationRequest) args[0];
                        final LocationCallback callback = (LocationCallback) args[1];
                        Looper looper = args[2] instanceof Looper ? (Looper) args[2] : Looper.myLooper();
                        if (looper == null) looper = Looper.getMainLooper();
                        LocationListener listener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            }
                        };
                        synchronized (listeners) {
                            listeners.put(callback, listener);
                        }
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
                        return Tasks.forResult(null);
                    }
                    if ("removeLocationUpdates".equals(name) && args != null && args.length == 1
                            && args[0] instanceof LocationCallback) {
                        LocationListener listener;
                        synchronized (listeners) {
                            listener = listeners.remove(args[0]);
                        }
                        if (listener != null) manager.removeUpdates(listener);
                        return Tasks.forResult(null);
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(name)) return proxy == args[0];
                        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                        if ("toString".equals(name)) return "StandInLocationClient";
                    }
                    throw new UnsupportedOperationException("stand-in location client: " + name);
                });
    }
}
