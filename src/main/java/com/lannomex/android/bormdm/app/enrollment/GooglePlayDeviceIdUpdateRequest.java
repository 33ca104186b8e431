/*
 * Carries the enterprise device id as the single field of the update body, fixed at construction
 * and without a getter.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of PUT /devices/{udid}/enterpriseDeviceId.
 */
public class GooglePlayDeviceIdUpdateRequest extends SerializableModel {

    private final String enterpriseDeviceId;

    public GooglePlayDeviceIdUpdateRequest(String enterpriseDeviceId) {
        this.enterpriseDeviceId = enterpriseDeviceId;
    }
}
