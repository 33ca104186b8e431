package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.SerializableModel;

/**
 * Body of POST /qrcode/signin; the QR code's token goes in the Authorization header.
 */
public class QrCodeAuthenticationRequest extends SerializableModel {

    private final String username;
    private final String udid;
    private final boolean corporateOwned;

    public QrCodeAuthenticationRequest(String username, String udid, boolean corporateOwned) {
        this.username = username;
        this.udid = udid;
        this.corporateOwned = corporateOwned;
    }

    public String getUsername() {
        return username;
    }
}
