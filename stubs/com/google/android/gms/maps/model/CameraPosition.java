// Stand-in for Google Maps' CameraPosition (play-services-maps needs the Play services app): where the camera of the GoogleMap stand-in points.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
