// Stand-in for Google Play services' Geofence (the real one is monitored by the Play services app): a circular region with its id and settings.
package com.google.android.gms.location;

public final class Geofence {

    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    String requestId;
    double latitude;
    double longitude;
    float radius;
    long expirationDuration;
    int loiteringDelay;
    int transitionTypes;

    private Geofence() {
    }

    public static final class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            geofence.expirationDuration = millis;
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            geofence.loiteringDelay = millis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Returns the one instance without the checks of the real builder, which throws
         * IllegalArgumentException when the request id, region or transition types are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }
}
