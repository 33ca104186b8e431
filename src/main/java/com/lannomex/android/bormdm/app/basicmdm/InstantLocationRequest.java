/*
 * Carries one instant location report: the device uuid, a location item, the message type and the
 * JSON meta string. uuid, type and meta are final, and no method shown here changes the location
 * field.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import com.lannomex.android.bormdm.app.SerializableModel;

public class InstantLocationRequest extends SerializableModel {

    private final String uuid;

    private BasicMdmLocationItem location;
    private final String type;
    private final String meta;

    public InstantLocationRequest(String uuid, BasicMdmLocationItem item, String type, String meta) {
        this.uuid = uuid;
        this.location = item;
        this.type = type;
        this.meta = meta;
    }

    public String getUuid() {
        return uuid;
    }

    public BasicMdmLocationItem getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares uuid, location and type with null-safe checks; meta is left out, so two requests
     * that differ only in meta are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstantLocationRequest that = (InstantLocationRequest) o;

        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        return type != null ? type.equals(that.type) : that.type == null;

    }

    /**
     * Uses the same three fields as equals, so equal requests always produce the same hash.
     */
    @Override
    public int hashCode() {
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }


}
