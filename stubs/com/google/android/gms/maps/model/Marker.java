// Stand-in for Google Maps' Marker (play-services-maps needs the Play services app to render): a marker the map keeps, made from MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }
}
