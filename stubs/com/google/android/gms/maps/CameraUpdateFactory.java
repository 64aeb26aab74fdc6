package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/*
 * Stand-in for Google Play services' maps CameraUpdateFactory (play-services-maps; see GoogleMap for
 * why). The real one must be initialised by Play services. Bounds are fitted in Web Mercator pixels
 * (256 per tile), as the real map does, with the zoom limited to 2..21.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest.longitude), east = Projection.worldX(bounds.northeast.longitude);
            double north = Projection.worldY(bounds.northeast.latitude), south = Projection.worldY(bounds.southwest.latitude);
            double dx = Math.max(east - west, 1e-9) * 256, dy = Math.max(south - north, 1e-9) * 256;
            double zoom = Math.log(Math.min((width - 2.0 * padding) / dx, (height - 2.0 * padding) / dy)) / Math.log(2);
            zoom = Math.max(2, Math.min(21, zoom));
            LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(center, (float) zoom, c.tilt, c.bearing);
        });
    }
}
