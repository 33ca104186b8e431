/*
 * Wraps the device's new push registration id as the body's only field, set once and never read
 * back.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of PUT /devices/{udid}/androidPushId.
 */
public class GcmRegIdUpdateRequest extends SerializableModel {

    private final String androidPushId;

    public GcmRegIdUpdateRequest(String androidPushId) {
        this.androidPushId = androidPushId;
    }
}
