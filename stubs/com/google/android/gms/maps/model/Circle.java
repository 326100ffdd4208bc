/*
 * Stand-in for Google Maps (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    /** Stroke and fill only matter when drawn. */
    public void setStrokeWidth(float width) {
    }

    public void setFillColor(int color) {
    }

    public void setStrokeColor(int color) {
    }
}
