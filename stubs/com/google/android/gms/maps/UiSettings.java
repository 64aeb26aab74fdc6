package com.google.android.gms.maps;

/*
 * Stand-in for Google Play services' maps UiSettings (play-services-maps; see GoogleMap for why):
 * keeps which map controls the app turned on.
 */
public final class UiSettings {
    private boolean compass = true, zoomControls = false, myLocationButton = true, mapToolbar = true;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isCompassEnabled() { return compass; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isMapToolbarEnabled() { return mapToolbar; }
}
