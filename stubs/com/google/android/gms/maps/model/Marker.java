/*
 * Stand-in for Google Maps (see SupportMapFragment).
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final String title;
    private final String snippet;
    private final int iconResource;
    private LatLng position;
    private float rotation;
    private boolean infoWindowShown;
    private View infoWindow;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.title = options.title;
        this.snippet = options.snippet;
        this.iconResource = options.icon == null ? 0 : options.icon.resourceId;
        this.position = options.position;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The drawable the marker is drawn with; 0 for the default pin. */
    public int getIconResource() {
        return iconResource;
    }

    /**
     * Keeps the view the map's adapter gives, where Google Maps draws the window; getInfoWindow
     * and getIconResource are not on Google Maps' Marker.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        infoWindow = map.infoWindowFor(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The window the app's InfoWindowAdapter made when it was last shown. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
