/*
 * Captures a location fix and a serving cell in nullable boxed fields for JSON serialization. A
 * value the fix lacks stays null, so Gson leaves it out instead of sending zero. equals and
 * hashCode cover all eight fields, so two items built from identical data are equal.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.location.Location;

import com.lannomex.android.bormdm.app.location.GsmCellInfo;

import java.io.Serializable;

/**
 * The location part of Basic-MDM requests: the fix (optional values only when present) and the
 * serving cell. Plain fields for Gson.
 */
public class BasicMdmLocationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so that an absent value is null rather than 0.
     */
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Float accuracy;
    private Float speed;
    private Float heading;
    private Long time;
    private GsmCellInfo cell;

    public BasicMdmLocationItem(Location location, GsmCellInfo cell) {
        this.cell = cell;
        // With a null location, only the cell is set, and the cell may itself be null.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            if (location.hasAltitude()) {
                this.altitude = location.getAltitude();
            }
            if (location.hasAccuracy()) {
                this.accuracy = location.getAccuracy();
            }
            if (location.hasSpeed()) {
                this.speed = location.getSpeed();
            }
            if (location.hasBearing()) {
                this.heading = location.getBearing();
            }
            // Coordinates and time are always copied from a non-null fix; the has-checks cover
            // only altitude, accuracy, speed and bearing.
            this.time = location.getTime();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BasicMdmLocationItem that = (BasicMdmLocationItem) o;
        return same(latitude, that.latitude) && same(longitude, that.longitude)
                && same(altitude, that.altitude) && same(accuracy, that.accuracy)
                && same(speed, that.speed) && same(heading, that.heading)
                && same(time, that.time) && same(cell, that.cell);
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality: two nulls match, while one null and one value do not.
        return a != null ? a.equals(b) : b == null;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals compares them, multiplying by 31 from a start
        // of 0; an item with every field null hashes to 0.
        Object[] values = {latitude, longitude, altitude, accuracy, speed, heading, time, cell};
        int result = 0;
        for (Object value : values) {
            result = 31 * result + (value != null ? value.hashCode() : 0);
        }
        return result;
    }
}
