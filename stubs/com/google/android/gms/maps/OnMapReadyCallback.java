package com.google.android.gms.maps;

/*
 * Stand-in for Google Play services' maps OnMapReadyCallback (play-services-maps; see GoogleMap).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
