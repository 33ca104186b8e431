/*
 * Holds one customer location as exchanged with the server, with coordinates, address and a
 * geofence radius. setDistanceTo turns a user position into an edge distance and a display string;
 * getDistance, getDistanceStr and isDistanceValid read the state that call sets. Transient fields
 * are excluded from serialization and are only filled on the device.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.location.Location;

import com.lannomex.android.bormdm.app.SerializableModel;

import java.text.DecimalFormat;

public class Customer extends SerializableModel {

    /**
     * Default radius in meters, set by the constructor and subtracted from the center distance so
     * distances are measured to the edge of the area.
     */
    private static final int CUSTOMER_CONST_RADIUS = 100;
    private static final float DISTANCE_ALLOWED_METERS = 1000;
    /**
     * Remains 0 until setDistanceTo runs.
     */
    private transient float distance;
    private String address;
    private String locationName;
    private String customerNumber;
    private String phone;
    private Float longitude;
    private Float latitude;
    private int radius;
    private transient Location location;
    private String objectNumber;
    private transient String distanceStr;
    private transient String status;
    private String _id;
    private static final String STATUS_COMPLETED = "completed";

    public Customer( String locationName, Float latitude, Float longitude, String address) {
        this.locationName = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.radius = CUSTOMER_CONST_RADIUS;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getAddress() {
        return address;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistanceTo(Location userLocation) {
        // Distance in meters to the center minus the radius, clamped at 0; for example, 1350 m
        // with a radius of 100 gives 1250, and 80 m gives 0 ("0m").
        distance = getLocation().distanceTo(userLocation) - radius;
        distance = distance < 0 ? 0 : distance;
        // Below 1000 m the value is rounded to whole meters; otherwise it is shown in km with two
        // decimals, so 1250 becomes "1.25km", and the decimal separator follows the default
        // locale.
        if (distance < DISTANCE_ALLOWED_METERS) {
            distanceStr = Math.round(distance) + "m";
        } else {
            distanceStr = new DecimalFormat("##.00").format(distance / 1000) + "km";
        }
    }

    /**
     * Built once from the current latitude and longitude and then cached, so later setLatitude or
     * setLongitude calls do not move the cached Location.
     */
    public Location getLocation() {
        if (location == null) {
            location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    public boolean isCompleted() {
        return STATUS_COMPLETED.equals(status);
    }

    /**
     * Also true before any setDistanceTo call, because distance defaults to 0.
     */
    public boolean isDistanceValid() {
        return this.distance < DISTANCE_ALLOWED_METERS;
    }

    public String getDistanceStr() {
        return distanceStr;
    }

    @Override
    public String toString() {
        return "Location : {" +
                "locationName" + locationName +
                "longitude" + longitude +
                "latitude" + latitude +
                "address" + address +
                "radius" + radius +
                "}";
    }
}
