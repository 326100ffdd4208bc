/*
 * Stand-in for Google Maps (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

/**
 * Only a centre and a radius are kept here, while Google Maps' CircleOptions also takes stroke,
 * fill and more.
 */
public final class CircleOptions {

    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }
}
