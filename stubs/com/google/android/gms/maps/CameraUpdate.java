/*
 * Stand-in for Google Maps (see SupportMapFragment): a camera move, applied to the map's camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final boolean zoomByDelta;

    CameraUpdate(LatLng target, float zoom, boolean zoomByDelta) {
        this.target = target;
        this.zoom = zoom;
        this.zoomByDelta = zoomByDelta;
    }

    CameraPosition applyTo(CameraPosition camera) {
        if (zoomByDelta) {
            // Zoom is left unclamped here, unlike Google Maps, which keeps it within the map's
            // minimum and maximum levels.
            return new CameraPosition(camera.target, camera.zoom + zoom);
        }
        return new CameraPosition(target, zoom);
    }
}
