/*
 * Identifies the device being signed out by its udid, which is the body's only field.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of POST /devices/logout.
 */
public class LogoutRequest extends SerializableModel {

    private final String udid;

    public LogoutRequest(String udid) {
        this.udid = udid;
    }
}
