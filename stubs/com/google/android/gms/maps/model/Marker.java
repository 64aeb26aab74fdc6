package com.google.android.gms.maps.model;

/*
 * Stand-in for Google Play services' maps Marker (play-services-maps; see GoogleMap for why): a marker
 * the app put on the stand-in map; remove() takes it off the map's list.
 */
public final class Marker {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;
    private final Runnable remover;

    public Marker(MarkerOptions options, Runnable remover) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.remover = remover;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public float getAnchorV() { return anchorV; }

    public void remove() {
        remover.run();
    }
}
