/*
 * Describes a circular area and tests whether a location falls inside it. The constructor
 * validates the JSON once and gives every circle a name. matches measures the distance from the
 * centre to the given location. equals and hashCode compare all four fields.
 */
package com.lannomex.android.bormdm.app.policy;

import android.location.Location;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location condition of a policy criterion: a named circle (centre and radius in metres).
 * Plain fields, as it is stored with Gson (PrefManager geofences) and Java serialisation (Policy).
 */
public class LocationRestriction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private double latitude;
    private double longitude;
    private float distance;

    /**
     * Reads "name", "latitude", "longitude" and "distance" (radius in metres, must be positive).
     */
    public LocationRestriction(JSONObject json) throws JSONException, InvalidLocationRestrictionException {
        this.name = json.optString("name", null);
        this.latitude = json.getDouble("latitude");
        this.longitude = json.getDouble("longitude");
        // The radius is narrowed to float, which is also the type that distanceBetween reports.
        this.distance = (float) json.getDouble("distance");
        // These range checks run after parsing, so a missing key fails first with JSONException.
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new InvalidLocationRestrictionException("Invalid coordinates: " + latitude + "," + longitude);
        }
        if (distance <= 0) {
            throw new InvalidLocationRestrictionException("Distance must be positive: " + distance);
        }
        // A missing or empty name becomes the coordinates and radius, so 48.1, 11.5 and 200 give
        // "48.1,11.5,200.0".
        if (name == null || name.isEmpty()) {
            this.name = latitude + "," + longitude + "," + distance;
        }
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * True when the location lies inside the circle; a null location never matches.
     */
    public boolean matches(Location location) {
        if (location == null) {
            return false;
        }
        float[] results = new float[1];
        // distanceBetween writes the distance in metres into results[0]. A location exactly on the
        // edge counts as inside.
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), results);
        return results[0] <= distance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationRestriction that = (LocationRestriction) o;
        // Double.compare is exact, so circles that differ in the last bit or in the sign of zero
        // are unequal.
        return Double.compare(that.latitude, latitude) == 0
                && Double.compare(that.longitude, longitude) == 0
                && Float.compare(that.distance, distance) == 0
                && (name != null ? name.equals(that.name) : that.name == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // Uses the same bit patterns that equals compares, so equal objects always get equal
        // hashes.
        long temp = Double.doubleToLongBits(latitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + Float.floatToIntBits(distance);
        return result;
    }

    @Override
    public String toString() {
        return name + " (" + latitude + ", " + longitude + ", " + distance + " m)";
    }
}
