// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps needs the Play services app to render): receives the map from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
