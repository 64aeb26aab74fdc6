package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/*
 * Stand-in for Google Play services' maps CameraUpdate (play-services-maps; see GoogleMap for why):
 * a camera move, worked out against the map it is applied to.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
