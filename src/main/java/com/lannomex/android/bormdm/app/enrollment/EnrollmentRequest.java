/*
 * Carries the device's identity, hardware details, key, ownership and account data for enrollment.
 * The fields are final and have no getters, so they are only read by whatever serializes the body.
 * The constructor stores each argument as given, with no checks.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of POST /devices.
 */
public class EnrollmentRequest extends SerializableModel {

    // The push registration id of the device (EnrollmentClient2 passes it as "user").
    private final String androidPushId;
    private final String model;
    private final String manufacturer;
    private final String udid;
    private final String deviceInfo;
    private final String deviceKey;
    private final boolean corporate;
    private final String serialNumber;
    private final String googleAccountId;

    public EnrollmentRequest(String androidPushId, String model, String manufacturer, String udid,
                             String deviceInfo, String deviceKey, boolean corporate,
                             String serialNumber, String googleAccountId) {
        this.androidPushId = androidPushId;
        this.model = model;
        this.manufacturer = manufacturer;
        this.udid = udid;
        this.deviceInfo = deviceInfo;
        this.deviceKey = deviceKey;
        this.corporate = corporate;
        this.serialNumber = serialNumber;
        this.googleAccountId = googleAccountId;
    }
}
