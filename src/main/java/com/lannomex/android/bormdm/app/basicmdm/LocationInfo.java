/*
 * Holds a location's coordinates with an optional name and address. The coordinate-only
 * constructor keeps name and address as empty strings rather than null, while the boxed Double
 * coordinates may be null.
 */
package com.lannomex.android.bormdm.app.basicmdm;

public class LocationInfo {
    private String name = "";
    private String address = "";
    private Double latitude;
    private Double longitude;

    public LocationInfo(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LocationInfo(String name, String address, Double latitude, Double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
